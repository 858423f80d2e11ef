/*
 * Value holder for one share request: the type constant says which of text, image path or url
 * matters, while title, content and thumbnail apply to every type and tag carries extra data for
 * the sender. Builder collects the same fields through chainable setters, and build copies them
 * into a new instance.
 */
package phb.cet.ydt.share;

import android.graphics.Bitmap;

public class ShareContent {

	/**
	 * The sharer's switch matches these values; any other type sends a message with no media
	 * object.
	 */
	public static final int TYPE_TEXT = 1;// 文本
	public static final int TYPE_IMAGE = 2;// 图片
	public static final int TYPE_LINK = 3;// 链接
	
	public int type;
	public Bitmap thumbImage;
	public String title;
	public String content;
	public String text;
	public String image;
	public String url;
	public Object tag;
	
	public ShareContent(int type, Bitmap thumbImage, String title, String content, String text, String image, String url, Object tag) {
		this.type = type;
		this.thumbImage = thumbImage;
		this.title = title;
		this.content = content;
		this.text = text;
		this.image = image;
		this.url = url;
		this.tag = tag;
	}
	
	public static Builder create(int type) {
		return new Builder(type);
	}
	
	public static class Builder {
		public int type;
		public Bitmap thumbImage;
		public String title;
		public String content;
		public String text;
		public String image;
		public String url;
		public Object tag;
		
		public Builder(int type) {
			this.type = type;
		}
		
		public Builder setThumbImage(Bitmap thumbImage) {
			this.thumbImage = thumbImage;
			return this;
		}
		
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder setContent(String content) {
			this.content = content;
			return this;
		}
		
		public Builder setText(String text) {
			this.text = text;
			return this;
		}
		
		public Builder setImage(String image) {
			this.image = image;
			return this;
		}
		
		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}
		
		public Builder setTag(Object tag) {
			this.tag = tag;
			return this;
		}
		
		/**
		 * Fields never set stay null; the sharer skips a null title, content, thumbnail or tag.
		 */
		public ShareContent build() {
			return new ShareContent(type, thumbImage, title, content, text, image, url, tag);
		}
	}
	
}
