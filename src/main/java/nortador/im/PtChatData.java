/*
 * Keeps the conversation list of the signed-in account, and each conversation's message history,
 * in memory and on disk. Conversations are UserMsgRec entries held in a list and in a static map
 * keyed by type and lowercased name. Their metadata is serialized into chat/<user>.data, while
 * each conversation's messages live in two files: a .db of length-prefixed MsgRec records and an
 * .offset table of 4-byte record start positions. The add* helpers funnel into add(...), which
 * loads recent history, puts the new record at the head, appends it to disk and raises change
 * notifications. History pages in newest first through loadFromFile, and saveToFile reuses its
 * position counters to find where unsaved records begin.
 */
package nortador.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nortador.common.Common;
import nortador.frame.base.CacheManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgBase;
import nortador.frame.base.MsgEventHandler;
import nortador.frame.base.MsgStream;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CommonState;

public class PtChatData extends MsgBase
{
	/**
	 * Listener run by the change notifications; isChating also reports no open chat while it is
	 * null.
	 */
	public static INotifyEvent		onChange	= null;
	/**
	 * Account name shared by every instance; it picks the cache directory in getPath, the index
	 * file name, and the media folder in getImageMsgFileName.
	 */
	private static String			username	= null;
	/**
	 * Conversation currently on screen; isChating compares it ignoring case, and add then leaves
	 * that conversation's unread count alone.
	 */
	public static String			chatuser	= null;
	/**
	 * Emoji size computed in init and passed when rendering message text.
	 */
	private static int				msgFaceWH	= 0;
	/**
	 * Instance that OnSendMsg and newUser/addUser go through; OnSendMsg returns early while it is
	 * null.
	 */
	public static PtChatData		chat		= null;

	//消息类型：文本、语音、图片、文件、请求信息、位置
	public static class MsgChatDataType
	{
		/**
		 * Values stored in MsgRec.wp for chat records; for the media types, msg holds a file path
		 * rather than text.
		 */
		public final static int	msg_chat_Text		= 0;
		public final static int	msg_chat_Sound		= 1;
		public final static int	msg_chat_Image		= 2;
		public final static int	msg_chat_File		= 3;
		public final static int	msg_chat_ReqMsg		= 4;
		public final static int	msg_chat_Location	= 5;
	}

	/**
	 * Stored by ordinal in every record and index entry, so reordering or inserting constants
	 * changes how existing files load.
	 */
	public enum MsgType
	{
		msg_Inform,
		msg_BroadCast,
		msg_Event,
		msg_Command,
		msg_Chat,
		msg_Gps,
		msg_ReqGoods,
		msg_ReqAddToCars
	}
	
	//系统消息提示类型
	public static class MsgInformType 
	{
		public final static int	msgit_Default		= 0;
		/**
		 * Combined with msg_Inform, this subtype makes getMsg treat the message text as JSON.
		 */
		public final static int	msgit_ReqAddToCars	= 7;
		public final static int msgit_SysMsg		= 5;				//系统消息
	}
	
	/**
	 * Fixed conversation names for service channels; together with an IMUserType they form cache
	 * keys, and addCmd prefixes SYSEVENTMSG to command titles.
	 */
	public static final String		SYSSVRMSG		= "System_Msg";
	public static final String		SYSGOODSRESMSG	= "System_GoodsRes";				// 货源信息类
	public static final String		GPSSVRMSG		= "GPSSvr__Msg";
	public static final String		REQGOODSSVRMSG	= "System_ReqGoods";				// 求货信息
	public static final String		SYSEVENTMSG		= "System_Event";
	public static final String		ANONYSVRMSG		= "System_Anony";					// 匿名信息
	
	public PtChatData( Context context )
	{
		init( context, null );
	}
	
	public PtChatData( Context context, String username )
	{
		init( context, username );
	}
	
	/**
	 * Clears the static cache first, so a new instance discards entries left by an earlier one;
	 * LoadFromFile then refills from the account's index file and makes sure the system
	 * conversation exists.
	 */
	private void init( Context context, String username )
	{
		this.context = context;
		PtChatData.username = username;
		cache.clear();
		msgFaceWH = YxdEmojiManage.getFaceWH( context, 14f );
		LoadFromFile( null );
	}
	
	/**
	 * One message. Save and Load define its binary form, and getSize has to agree with that form
	 * for saveToFile's offset arithmetic to land on record boundaries.
	 */
	public static class MsgRec extends MsgBase
	{
		public String			msg;
		public long				time;
		public MsgType			type;
		/**
		 * Display text cached by getMsg on first use for JSON-wrapped inform messages.
		 */
		private String			viewmsg	= null;
		
		public boolean			isrecv	= false;
		public boolean			isread	= false;
		/**
		 * True once the record is on disk. saveToFile appends from the first record where it is
		 * false, so clearing it on a saved record forces everything from there to be rewritten.
		 */
		public boolean			issave	= false;
		public boolean			isdelete=false;
		/**
		 * wp holds a MsgChatDataType for chat records or a MsgInformType for inform records; lp
		 * carries an extra value such as the media header number or a city id.
		 */
		public int				wp		= 0;
		public int				lp		= 0;
		/**
		 * Set to 1 for sent messages reported OK, and 0 otherwise.
		 */
		public int				flags	= 0;
		/**
		 * Receives the "user" field when getMsg unpacks JSON.
		 */
		public String			tmpData	= null;
		public IMsgRecClickEvent	onClick	= null;
		
		/**
		 * Only inform records with subtype msgit_ReqAddToCars are unpacked: their msg is JSON, and
		 * the shown text is its "msg" field. The parse runs once. If it fails, viewmsg keeps the
		 * raw text and the exception is swallowed. For example {"msg":"hi","user":"u1"} yields
		 * "hi" and sets tmpData to "u1".
		 */
		public String getMsg()
		{
			if ( type != MsgType.msg_Inform || wp != MsgInformType.msgit_ReqAddToCars )
			{
				return msg;
			}
			if ( viewmsg == null )
			{
				viewmsg = msg;
				try
				{
					JSONObject obj = JSONObject.parseObject( msg );
					if ( obj != null )
					{
						viewmsg = obj.getString( "msg" );
						tmpData = obj.getString( "user" );
					}
				}
				catch ( Exception e )
				{
				}
			}
			return viewmsg;
		}
		
		public MsgRec()
		{
			
		}
		
		public int getSize()
		{
			// Estimates the stored length as the message's bytes in the default charset, plus 30
			// for the fixed fields, plus the 4-byte length prefix added by writeMsgRec. saveToFile
			// sums these values to skip saved records, so a change to Save's layout needs a
			// matching change here.
			return msg.getBytes().length + 30 + 4;
		}
		
		@Override
		public void Save( MsgStream avOut )
		{
			// Format byte; Load reads the body only when it equals 1.
			WriteByte( avOut, (byte)1 );
			WriteBoolean( avOut, isrecv );
			WriteBoolean( avOut, isread );
			WriteBoolean( avOut, issave );
			// The type is written as its ordinal.
			WriteInt( avOut, type.ordinal() );
			WriteLong( avOut, time );
			WriteString( avOut, msg );
			WriteInt( avOut, wp );
			WriteInt( avOut, lp );
			WriteInt( avOut, flags );
		}
		
		@Override
		public void Load( MsgStream avIn )
		{
			try
			{
				// Records with another format byte keep time 0, and loadFromFile does not add such
				// records.
				if ( ReadByte( avIn ) == 1 )
				{
					isrecv = ReadBoolean( avIn );
					isread = ReadBoolean( avIn );
					issave = ReadBoolean( avIn );
					// The stored int indexes MsgType.values() directly.
					type = MsgType.values()[ReadInt( avIn )];
					time = ReadLong( avIn );
					msg = ReadString( avIn );
					wp = ReadInt( avIn );
					lp = ReadInt( avIn );
					flags = ReadInt( avIn );
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns empty text for time 0, which addCmd entries use. Times from today show "今天" plus
		 * hour:minute, times from this year show month and day, and older times include the year.
		 * The long form adds the time in every case; the short form adds it only for today. kk is
		 * the 1–24 hour.
		 */
		public CharSequence getTimeStr( boolean islong )
		{
			if ( time == 0 )
			{
				return "";
			}
			if ( islong )
			{
				if ( DateHelper.cmpTimeDay( time, System.currentTimeMillis() ) )
				{
					return DateFormat.format( "今天 kk:mm", time );
				}
				else if ( DateHelper.cmpTimeYear( time, System.currentTimeMillis() ) )
				{
					return DateFormat.format( "M月d日 kk:mm", time );
				}
				return DateFormat.format( "yyyy年M月d日 kk:mm", time );
			}
			if ( DateHelper.cmpTimeDay( time, System.currentTimeMillis() ) )
			{
				return DateFormat.format( "今天 kk:mm", time );
			}
			else if ( DateHelper.cmpTimeYear( time, System.currentTimeMillis() ) )
			{
				return DateFormat.format( "M月d日", time );
			}
			return DateFormat.format( "yyyy年M月d日", time );
		}
		
		/**
		 * Media types show a fixed bracketed label instead of the stored file path. Request
		 * messages get a label prefix and, like plain text, go through emoji expansion at
		 * msgFaceWH.
		 */
		public SpannableString getMsgText( Context context )
		{
			if ( wp == MsgChatDataType.msg_chat_Sound )
			{
				return new SpannableString( "[语音]" );
			}
			else if ( wp == MsgChatDataType.msg_chat_Image )
			{
				return new SpannableString( "[图像]" );
			}
			else if ( wp == MsgChatDataType.msg_chat_File )
			{
				return new SpannableString( "[文件]" );
			}
			else if ( wp == MsgChatDataType.msg_chat_ReqMsg )
			{
				return YxdEmojiManage.getInstace( context ).getExpressionString( context, "[求货信息]" + msg, msgFaceWH );
			}
			else if ( wp == MsgChatDataType.msg_chat_Location )
			{
				return new SpannableString( "[位置]" );
			}
			// Goes through getMsg so JSON inform messages show their unpacked text.
			return YxdEmojiManage.getInstace( context ).getExpressionString( context, getMsg(), msgFaceWH );
		}
	}
	
	/**
	 * One conversation. list holds the loaded messages newest first (index 0) and is a window onto
	 * the on-disk history that grows as older pages load.
	 */
	public static class UserMsgRec
	{
		public int			icon;
		public String		username;
		public String		realname;
		public IMUserType	usertype;
		/**
		 * .db byte offset of the last record read. After a page load this is the oldest record in
		 * list, and saveToFile starts counting from it.
		 */
		private long		curPosition	= 0L;
		private boolean		inited		= false;
		private boolean		initend		= false;
		/**
		 * Number of records, counted from the newest end of the offset table, that are in list. It
		 * tells loadFromFile which entry to read next and tells saveToFile where the loaded window
		 * begins in the table.
		 */
		private int			initPosition	= 0;
		/**
		 * Incremented by add for received messages while the conversation is not open.
		 */
		public int			unread		= 0;
		public long			newmsgtime	= 0;
		public List<MsgRec>	list		= new ArrayList<MsgRec>( 0 );
		
		public void setInitOK( boolean v )
		{
			initend = v;
		}
		
		/**
		 * Service types get fixed titles. Other types use realname when it is non-empty, and
		 * otherwise Common.getViewUserName.
		 */
		public String getTitle()
		{
			switch ( usertype )
			{
			case ut_System:
				return "系统信息";
			case ut_Gps:
				return "GPS数据服务中心";
			case ut_ReqGoods:
				return "求货信息";
			case ut_GoodsInfo:
				return "货源信息";
			}
			if ( realname != null && realname.length() > 0 )
			{
				return realname;
			}
			return Common.getViewUserName( username );
		}
		
		/**
		 * Reads 4 big-endian bytes (the ByteBuffer default) at an absolute position without moving
		 * the channel; returns 0 on an I/O error.
		 */
		private int readInt( FileChannel channel, long position )
		{
			int ret = 0;
			try
			{
				long size = 4;
				ByteBuffer buffer = ByteBuffer.allocate( (int)size );
				channel.read( buffer, position );
				buffer.position( 0 );
				return buffer.getInt();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * A negative position writes at the channel's current position, which for the append-mode
		 * streams opened by saveToFile is the end. Returns the bytes written, or 0 on error.
		 */
		private int writeInt( FileChannel channel, long position, int v )
		{
			int ret = 0;
			try
			{
				long size = 4;
				ByteBuffer buffer = ByteBuffer.allocate( (int)size );
				buffer.putInt( v );
				buffer.position( 0 );
				if ( position < 0L )
				{
					ret = channel.write( buffer );
				}
				else
				{
					ret = channel.write( buffer, position );
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			return ret;
		}
		
		// MsgRec
		private int writeMsgRec( FileChannel channel, long position, MsgRec item )
		{
			int ret = 0;
			try
			{
				// Serializes the record once to learn its size, then writes a 4-byte length
				// followed by the bytes, which is the frame readMsgRec expects.
				MsgStream s = new MsgStream();
				item.Save( s );
				long size = s.getSize() + 4;
				ByteBuffer buffer = ByteBuffer.allocate( (int)size );
				buffer.putInt( s.getSize() );
				buffer.put( s.getBytes() );
				buffer.position( 0 );
				if ( position < 0L )
				{
					ret = channel.write( buffer );
				}
				else
				{
					ret = channel.write( buffer, position );
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * Reads the length prefix and treats any length outside 1..1050000 as corrupt by returning
		 * null; otherwise it loads exactly that many bytes into a MsgRec. curPosition is set to
		 * pos even when the record is rejected.
		 */
		private MsgRec readMsgRec( FileChannel channel, long position )
		{
			MsgRec ret = null;
			try
			{
				long size = 4;
				long pos = position;
				ByteBuffer buf = ByteBuffer.allocate( (int)size );
				channel.read( buf, pos );
				curPosition = pos;
				buf.position( 0 );
				int s = buf.getInt();
				if ( s < 1 || s > 1050000 )
				{
					return null;
				}
				buf = ByteBuffer.allocate( s );
				buf.position( 0 );
				channel.read( buf, pos + 4 );
				MsgStream stream = new MsgStream();
				byte[] b = new byte[s];
				buf.position( 0 );
				buf.get( b );
				stream.setBytes( b );
				ret = new MsgRec();
				stream.position = 0;
				ret.Load( stream );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * Discards list and loads the 10 newest messages.
		 */
		public int loadFromFile()
		{
			return loadFromFile( null, 10, true );
		}
		
		/**
		 * Removes both history files, then the user's media directories. Each step first checks
		 * with canonical paths that the target resolves inside its base directory, and stops if it
		 * does not.
		 */
		public void deleteDataFile( String path )
		{
			if ( username == null || username.length() == 0 )
			{
				return;
			}
			if ( path == null || path.length() == 0 )
			{
				path = getPath();
			}
			if ( !isInsideDir( path, path + username + ".offset" ) || !isInsideDir( path, path + username + ".db" ) )
			{
				return;
			}
			MCommon.DeleteFile( path + username + ".offset" );
			MCommon.DeleteFile( path + username + ".db" );
			if ( !isInsideDir( CacheManage.getCachePath() + "userchatcacle/", getUserChatFileDataPath( username ) ) )
			{
				return;
			}
			MCommon.DeleteDir( getUserChatImageFileDataPath( username ) );
			MCommon.DeleteDir( getUserChatFileDataPath( username ) );
		}
		
		/**
		 * Appends up to size older messages to list, continuing from initPosition unless reInit
		 * restarts from the newest. Returns how many were added. When that is fewer than size,
		 * initend marks the history as exhausted.
		 */
		public int loadFromFile( String path, int size, boolean reInit )
		{
			if ( TextUtils.isEmpty( username ) )
			{
				return 0;
			}
			if ( TextUtils.isEmpty( path ) )
			{
				path = getPath();
			}
			int initCount = 0;
			try
			{
				String fname = path + username + ".db";
				String offsetfname = path + username + ".offset";
				if ( !isInsideDir( path, fname ) || !isInsideDir( path, offsetfname ) )
				{
					return 0;
				}
				if ( !MCommon.existsFile( fname ) || !MCommon.existsFile( offsetfname ) )
				{
					return 0;
				}
				FileInputStream in = new FileInputStream( fname );
				FileInputStream inoffset = new FileInputStream( offsetfname );
				try
				{
					// A restart forgets the loaded window, so reading begins again at the last
					// offset entry.
					if ( reInit )
					{
						list.clear();
						initPosition = 0;
						initend = false;
						inited = false;
					}
					// The offset table holds 4-byte entries, so any other size means corruption.
					// Both files are then deleted and the conversation counts as fully loaded with
					// nothing in it.
					int inoffsetsize = (int)inoffset.getChannel().size();
					if ( inoffsetsize % 4 != 0 )
					{
						inoffset.close();
						in.close();
						MCommon.DeleteFile( offsetfname );
						MCommon.DeleteFile( fname );
						initend = true;
						inited = true;
						return 0;
					}
					// records are read newest first, walking the offset table backwards
					int soffset = inoffsetsize - ( initPosition + 1 ) * 4;
					for ( int i = 0; i < size; i++ )
					{
						if ( soffset >= 0 )
						{
							// The entry's value is that record's byte offset in the .db file.
							soffset = readInt( inoffset.getChannel(), soffset );
						}
						if ( soffset < 0 )
						{
							break;
						}
						MsgRec rec = readMsgRec( in.getChannel(), soffset );
						// Records that fail to parse or have time 0 are not added and do not
						// advance initPosition.
						if ( rec != null && rec.time > 0 )
						{
							rec.issave = true;
							list.add( rec );
							initPosition++;
							initCount++;
							soffset = inoffsetsize - ( initPosition + 1 ) * 4;
						}
					}
					if ( inoffset != null )
					{
						inoffset.close();
					}
					in.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						inoffset.close();
					}
					catch ( IOException e2 )
					{
						e2.printStackTrace();
					}
					try
					{
						in.close();
					}
					catch ( IOException e2 )
					{
						e2.printStackTrace();
					}
				}
			}
			catch ( FileNotFoundException e1 )
			{
				e1.printStackTrace();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			inited = true;
			// Fewer records than requested means the oldest has been reached. curPosition is then
			// reset to 0, so the next saveToFile starts both files from the beginning.
			initend = initCount < size ? true : false;
			if ( initend )
			{
				curPosition = 0;
			}
			return initCount;
		}
		
		// .db holds length-prefixed records, .offset holds the 4-byte start offset of each record
		public void saveToFile( String path )
		{
			// Temporary and command conversations are never persisted.
			if ( !TextUtils.isEmpty( username ) && usertype != IMUserType.ut_TempInfo && usertype != IMUserType.ut_Cmd )
			{
				if ( TextUtils.isEmpty( path ) )
				{
					path = getPath();
				}
				if ( !isInsideDir( path, path + username + ".offset" ) || !isInsideDir( path, path + username + ".db" ) )
				{
					return;
				}
				FileOutputStream out = null;
				FileOutputStream outOffset = null;
				try
				{
					// The pair is opened for append only when both files exist. Otherwise both are
					// opened truncated, so a lone surviving file is discarded.
					boolean bl = MCommon.existsFile( path + username + ".offset" );
					if ( bl )
					{
						bl = MCommon.existsFile( path + username + ".db" );
					}
					MCommon.CreateDir( path );
					outOffset = new FileOutputStream( path + username + ".offset", bl );
					out = new FileOutputStream( path + username + ".db", bl );
					FileChannel channel = out.getChannel();
					FileChannel offsetchannel = outOffset.getChannel();
					long pos = curPosition;
					// Offset-table byte of the oldest loaded record's entry, where the loaded
					// window begins. Example: with a 40-byte table and 3 records loaded this is
					// 28. A negative result falls back to the end of the table.
					long opos = offsetchannel.size() - ( initPosition * 4 );
					// curPosition 0 means nothing was read or the whole history is loaded, so list
					// reaches the start of both files.
					if ( curPosition == 0L )
					{
						opos = 0L;
					}
					else if ( opos < 0L )
					{
						opos = offsetchannel.size();
					}
					boolean saveing = false;
					// Walks from oldest to newest. Saved records only advance pos and opos past
					// themselves. At the first unsaved record both files are truncated at those
					// points, and it and every newer record are appended, each with an offset
					// entry equal to the .db size before its write. Example: with saved C,B,A plus
					// a new D at index 0, pos passes A, B and C, then D is appended.
					for ( int i = list.size() - 1; i > -1; i-- )
					{
						MsgRec rec = list.get( i );
						// Records with a null type, such as the placeholder from initGoodsInfo,
						// are never written.
						if ( rec.type != null )
						{
							if ( saveing || !rec.issave )
							{
								if ( !saveing )
								{
									saveing = true;
									channel.truncate( pos );
									offsetchannel.truncate( opos );
								}
								rec.issave = true;
								writeInt( offsetchannel, -1L, (int)channel.size() );
								writeMsgRec( channel, -1L, rec );
							}
							else
							{
								opos += 4;
								pos += rec.getSize();
							}
						}
					}
				}
				catch ( FileNotFoundException e )
				{
					e.printStackTrace();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				// Closes both streams after the exceptions above have been caught.
				try
				{
					if ( out != null )
					{
						out.close();
					}
					if ( outOffset != null )
					{
						outOffset.close();
					}
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		
		public void clear()
		{
			list.clear();
			initPosition = 0;
			inited = false;
			initend = false;
		}
		
		public int count()
		{
			return list.size();
		}
		
		public int position()
		{
			return initPosition;
		}
		
		/**
		 * For chat media (wp non-zero) msg is a file path, so that file is deleted too. After
		 * removal the newer neighbour, now at index-1, is marked unsaved, and the next saveToFile
		 * truncates and rewrites from it. Removing index 0 marks nothing.
		 */
		public void remove( int index )
		{
			MsgRec item = list.get( index );
			if ( item != null )
			{
				if ( item.type == MsgType.msg_Chat )
				{
					if ( item.wp != 0 && MCommon.existsFile( item.msg ) )
					{
						MCommon.DeleteFile( item.msg );
					}
				}
				list.remove( index );
				index--;
				if ( index < list.size() && index > -1 )
				{
					item = list.get( index );
					item.issave = false;
				}
			}
		}
		
		public boolean isInit()
		{
			return inited;
		}
		
		public boolean isInitEnd()
		{
			return initend;
		}
		
		/**
		 * System and goods entries use bundled drawables, and temp entries fall back to icon 0
		 * when their drawable is missing. Command entries return whatever MRes gives for icon, and
		 * any other type maps icon through UserIcon.
		 */
		public Bitmap getImg( Context context )
		{
			switch ( usertype )
			{
			case ut_System:
				return MRes.drawableBMP( context, "icon_systemmsg" );
			case ut_GoodsInfo:
				return MRes.drawableBMP( context, "icon_goodsinfo" );
			case ut_TempInfo:
				Bitmap bmp = MRes.drawableBMP( context, icon );
				if ( bmp == null )
				{
					bmp = UserIcon.getBitmap( context, 0 );
				}
				return bmp;
			case ut_Cmd:
				bmp = MRes.drawableBMP( context, icon );
				return bmp;
			}
			return UserIcon.getBitmap( context, icon );
		}
		
		/**
		 * Returns the newest message. If nothing is loaded and the conversation was never
		 * initialised, it first reads the 3 latest records from disk. Returns null when there is
		 * no history.
		 */
		public MsgRec getLastMsg()
		{
			MsgRec ret = null;
			if ( list.size() > 0 )
			{
				ret = list.get( 0 );
			}
			else if ( !inited )
			{
				loadFromFile( null, 3, false );
				if ( list.size() > 0 )
				{
					ret = list.get( 0 );
				}
			}
			return ret;
		}
	}
	
	private String					fileName	= null;
	public Context					context		= null;
	/**
	 * Lookup by getKey, shared by all instances. Every method that adds to or removes from list
	 * also updates this map, and lookups go through it instead of scanning list.
	 */
	private static HashMap<String, UserMsgRec>	cache		= new HashMap<String, UserMsgRec>();
	private List<UserMsgRec>		list		= new ArrayList<UserMsgRec>( 0 );
	
	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. The separator is appended
	 * so that /cache/chat2/x does not count as inside /cache/chat. Returns false when resolution
	 * fails.
	 */
	private static boolean isInsideDir( String dir, String file )
	{
		try
		{
			String base = new File( dir ).getCanonicalPath() + File.separator;
			return new File( file ).getCanonicalPath().startsWith( base );
		}
		catch ( IOException e )
		{
			return false;
		}
	}
	
	/**
	 * Per-account history directory, or a shared anonymous one when no account is set.
	 */
	protected static String getPath()
	{
		return TextUtils.isEmpty( username ) ? CacheManage.getCachePath() + "chat/anonymous/" : CacheManage.getCachePath() + "chat/" + username + "/";
	}
	
	private static void doChange( Object sender )
	{
		if ( onChange != null )
		{
			onChange.exec( sender );
		}
	}
	
	/**
	 * Posts through MsgEventHandler instead of calling onChange inline. The callback receives a
	 * MsgInfoCls wrapper and unwraps its sender. onChange is checked when the notification is
	 * posted and read again when the callback runs.
	 */
	private static void doSyncChange( Context context, Object sender )
	{
		if ( onChange != null )
		{
			MsgEventHandler.postNotify( context, sender, null, new INotifyEvent()
			{
				@Override
				public void exec( Object arg0 )
				{
					MsgEventHandler.MsgInfoCls obj = (MsgEventHandler.MsgInfoCls)arg0;
					onChange.exec( obj.sender );
				}
			} );
		}
	}
	
	public static boolean isChating( String user )
	{
		if ( onChange != null && chatuser != null && chatuser.equalsIgnoreCase( user ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Persists each conversation's unsaved messages into the current account's directory.
	 */
	private void saveUserMsgList()
	{
		if ( list.size() == 0 )
		{
			return;
		}
		String path = getPath();
		for ( int i = 0; i < list.size(); i++ )
		{
			list.get( i ).saveToFile( path );
		}
	}
	
	/**
	 * Writes the count and then format byte 1 ahead of the entries, so Load can tell this layout
	 * from the older one that has no byte and no icon. Only entry metadata goes here; messages
	 * live in per-conversation files, which are written first when saveMsgList is true.
	 */
	public void Save( MsgStream avOut, boolean saveMsgList )
	{
		if ( saveMsgList )
		{
			saveUserMsgList();
		}
		WriteInt( avOut, list.size() );
		WriteByte( avOut, (byte)1 );
		for ( int i = 0; i < list.size(); i++ )
		{
			UserMsgRec item = list.get( i );
			WriteInt( avOut, item.usertype.ordinal() );
			WriteInt( avOut, item.icon );
			WriteString( avOut, item.username );
			WriteString( avOut, item.realname );
			WriteInt( avOut, item.unread );
			WriteLong( avOut, item.newmsgtime );
		}
	}
	
	@Override
	public void Save( MsgStream avOut )
	{
		Save( avOut, true );
	}
	
	/**
	 * Replaces both list and cache. Entries with an empty name or an out-of-range type are
	 * skipped, and in the current format command entries are dropped as well.
	 */
	@Override
	public void Load( MsgStream avIn ) throws IOException
	{
		list.clear();
		cache.clear();
		int count = ReadInt( avIn );
		if ( count < 1 )
		{
			return;
		}
		// Remembered so the older layout can rewind over the byte read next.
		int position = avIn.position;
		byte st = ReadByte( avIn );
		if ( st==1 )
		{
			for ( int i = 0; i < count; i++ )
			{
				int usertype = ReadInt( avIn );
				int icon = ReadInt( avIn );
				String user = ReadString( avIn );
				String nick = ReadString( avIn );
				int unread = ReadInt( avIn );
				long newmsgtime = ReadLong( avIn );
				if ( TextUtils.isEmpty( user ) )
				{
					continue;
				}
				if ( usertype < 0 || usertype >= IMUserType.values().length || usertype == IMUserType.ut_Cmd.ordinal() )
				{
					continue;
				}
				UserMsgRec item = new UserMsgRec();
				item.username = user;
				item.realname = nick;
				item.unread = unread;
				item.icon = icon;
				item.newmsgtime = newmsgtime;
				item.usertype = IMUserType.values()[usertype];
				list.add( item );
				cache.put( getKey( user, item.usertype ), item );
			}
		}
		else
		{
			// older format without the version byte and icon
			avIn.position = position;
			for ( int i = 0; i < count; i++ )
			{
				int usertype = ReadInt( avIn );
				String user = ReadString( avIn );
				String nick = ReadString( avIn );
				int unread = ReadInt( avIn );
				long newmsgtime = ReadLong( avIn );
				if ( TextUtils.isEmpty( user ) )
				{
					continue;
				}
				if ( usertype < 0 || usertype >= IMUserType.values().length )
				{
					continue;
				}
				UserMsgRec item = new UserMsgRec();
				item.username = user;
				item.realname = nick;
				item.unread = unread;
				item.icon = 0;
				item.newmsgtime = newmsgtime;
				item.usertype = IMUserType.values()[usertype];
				list.add( item );
				cache.put( getKey( user, item.usertype ), item );
			}
		}
	}
	
	/**
	 * Type ordinal plus the lowercased name, so lookups ignore case but stay separate per type;
	 * for example ut_User "Bob" gives "1_bob".
	 */
	private String getKey( String username, IMUserType usertype )
	{
		return String.valueOf( usertype.ordinal() ) + "_" + username.toLowerCase();
	}
	
	public void SaveToFile( String fname )
	{
		SaveToFile( fname, true );
	}
	
	/**
	 * An empty fname means the current account's index file chat/<username>.data, and with no
	 * account nothing is written. saveMsgList false writes only the index, not the message files.
	 */
	public void SaveToFile( String fname, boolean saveMsgList )
	{
		if ( TextUtils.isEmpty( fname ) )
		{
			if ( TextUtils.isEmpty( fileName ) )
			{
				if ( TextUtils.isEmpty( username ) )
				{
					return;
				}
				fileName = CacheManage.getCachePath() + "chat/" + username + ".data";
			}
			fname = fileName;
		}
		MsgStream s = new MsgStream();
		try
		{
			Save( s, saveMsgList );
			s.SaveToFile( fname );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			s.Clear();
		}
	}
	
	/**
	 * An index that fails to load is deleted and rewritten from the current in-memory state.
	 * Whether or not the file exists, the system conversation is then ensured and its 10 newest
	 * messages are loaded.
	 */
	private void LoadFromFile( String fname )
	{
		if ( TextUtils.isEmpty( fname ) )
		{
			if ( TextUtils.isEmpty( fileName ) )
			{
				if ( TextUtils.isEmpty( username ) )
				{
					return;
				}
				fileName = CacheManage.getCachePath() + "chat/" + username + ".data";
			}
			fname = fileName;
		}
		if ( MCommon.existsFile( fname ) )
		{
			MsgStream s = new MsgStream();
			try
			{
				s.LoadFromFile( fname );
				if ( s.getSize() > 0 )
				{
					s.position = 0;
					Load( s );
				}
			}
			catch ( Exception e )
			{
				Log.d( "IM ChatData", fname );
				e.printStackTrace();
				MCommon.DeleteFile( fname );
				SaveToFile( fname );
			}
		}
		try
		{
			initSysMsg( 10 );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public int count()
	{
		return list.size();
	}
	
	public UserMsgRec getItem( int index )
	{
		if ( index < 0 || index>= list.size() ) 
		{
			return null;
		}
		return list.get( index );
	}
	
	/**
	 * Case-insensitive on username, via getKey.
	 */
	public UserMsgRec getValue( String username, IMUserType usertype )
	{
		return cache.get( getKey( username, usertype ) );
	}

	public void remove( int index )
	{
		if ( index < 0 || index>= list.size() ) 
		{
			return;
		}
		// Drops the map entry first so cache and list stay in step.
		cache.remove(getKey( list.get(index).username, list.get(index).usertype ));
		list.remove( index);
	}

	public void remove( String username, IMUserType usertype )
	{
		UserMsgRec item = cache.get( getKey( username, usertype ) );
		if ( item != null )
		{
			list.remove( item );
		}
		cache.remove(getKey( username, usertype ));
	}
	/**
	 * Unlike remove, this also deletes the conversation's history files and media folders, and
	 * flags the message list as changed.
	 */
	public void deleteChat( UserMsgRec rec )
	{
		
		if(rec!=null)
		{
			cache.remove( getKey( rec.username, rec.usertype ) );
			list.remove(rec);
			rec.deleteDataFile(null);
			CommonState.isMsgListChange=true;
		}
	}
	public void add( UserMsgRec item, int index )
	{
		if ( item == null || TextUtils.isEmpty( item.username ) )
		{	
			return;
		}
		if ( index < 0 )
		{
			list.add( item );
		}
		else
		{
			list.add( index, item );
		}
		cache.put( getKey( item.username, item.usertype ), item );
		CommonState.isMsgListChange = true;
	}

	/**
	 * Finds or creates the conversation; a new one saves the index at once but writes no message
	 * files. If its history is not loaded yet, the 6 newest records are read first, so the new
	 * message lands ahead of the existing ones. Received messages raise unread unless that chat is
	 * open, and they update newmsgtime.
	 */
	public UserMsgRec add( String username, String realname, IMUserType usertype, int icon, MsgRec msg )
	{
		if ( msg == null || TextUtils.isEmpty( username ) )
		{
			return null;
		}
		UserMsgRec item = cache.get( getKey( username, usertype ) );
		if ( item == null )
		{
			item = new UserMsgRec();
			item.username = username;
			item.realname = realname;
			item.usertype = usertype;
			item.icon = icon;
			list.add( item );
			cache.put( getKey( username, usertype ), item );
			SaveToFile( null, false );
		}
		else
		{
			if ( realname != null )
			{
				item.realname = realname;
			}
			if ( icon > 0 )
			{
				item.icon = icon;
			}
		}
		if ( !item.inited )
		{
			item.loadFromFile( null, 6, false );
		}
		// Index 0 is the newest message.
		item.list.add( 0, msg );
		if ( msg.isrecv )
		{
			if ( !isChating( username ) )
			{
				item.unread++;
			}
			item.newmsgtime = msg.time;
			if ( !PtFirendList.getUnread() )
			{
				CommonState.isFriendChange = true;
			}
		}
		// saveToFile appends the record using the old initPosition. The increment that follows
		// counts the record as loaded, so the next page starts at the next older entry and the
		// saved window stays aligned.
		item.saveToFile( null );
		item.initPosition++;
		CommonState.isMsgListChange = true;
		doSyncChange( context, msg );
		return item;
	}
	
	/**
	 * Creates a received GPS record, prefixed with "u: " when a sender is given, and files it
	 * under the GPS conversation.
	 */
	public void addGpsMsg( int flags, String u, String msg )
	{
		if ( TextUtils.isEmpty( msg ) )
		{
			return;
		}
		MsgRec rec = new MsgRec();
		rec.flags = 0;
		rec.isrecv = true;
		rec.type = MsgType.msg_Gps;
		rec.isread = false;
		if ( u == null || u.length() == 0 )
		{
			rec.msg = msg;
		}
		else
		{
			rec.msg = u + ": " + msg;
		}
		rec.time = System.currentTimeMillis();
		rec.wp = 0;
		rec.lp = 0;
		rec.issave = false;
		add( GPSSVRMSG, null, IMUserType.ut_Gps, 0, rec );
	}
	
	/**
	 * Puts the goods conversation at the top of the list. The welcome line it adds when the
	 * conversation is empty has a null type, so it stays in memory only.
	 */
	public void initGoodsInfo()
	{
		UserMsgRec item = getValue( SYSGOODSRESMSG, IMUserType.ut_GoodsInfo );
		if ( item == null )
		{
			item = new UserMsgRec();
			item.username = SYSGOODSRESMSG;
			item.realname = null;
			item.usertype = IMUserType.ut_GoodsInfo;
			list.add( 0, item );
			cache.put( getKey( item.username, item.usertype ), item );
		}
		if ( item.count() == 0 )
		{
			MsgRec msg = new MsgRec();
			msg.msg = "全国物流信息，实时更新。";
			msg.wp = 0;
			item.list.add( msg );
		}
	}
	
	/**
	 * Ensures the system conversation exists and pages in up to size more of its messages.
	 */
	public int initSysMsg( int size )
	{
		UserMsgRec item = getValue( SYSSVRMSG, IMUserType.ut_System );
		if ( item == null )
		{
			item = new UserMsgRec();
			item.username = SYSSVRMSG;
			item.realname = null;
			item.usertype = IMUserType.ut_System;
			list.add( item );
			cache.put( getKey( item.username, item.usertype ), item );
		}
		return item.loadFromFile( null, size, false );
	}
	
	/**
	 * A new GPS conversation joins the list only when the disk holds at least one of its records.
	 */
	public int initGpsMsg( int size )
	{
		UserMsgRec item = getValue( GPSSVRMSG, IMUserType.ut_Gps );
		boolean isadd = false;
		if ( item == null )
		{
			item = new UserMsgRec();
			item.username = GPSSVRMSG;
			item.realname = null;
			item.usertype = IMUserType.ut_Gps;
			isadd = true;
		}
		int mcount = item.loadFromFile( null, size, false );
		if ( isadd && mcount > 0 )
		{
			list.add( item );
			cache.put( getKey( item.username, item.usertype ), item );
		}
		return mcount;
	}
	
	/**
	 * A non-negative pos moves the paging cursor, so loading resumes from that many records back
	 * from the newest.
	 */
	public int initGpsMsg( int size, int pos )
	{
		UserMsgRec item = getValue( GPSSVRMSG, IMUserType.ut_Gps );
		if ( item != null )
		{
			if ( pos >= 0 )
			{
				item.initPosition = pos;
			}
			return item.loadFromFile( null, size, false );
		}
		else
		{
			item = new UserMsgRec();
			item.username = GPSSVRMSG;
			item.realname = null;
			item.usertype = IMUserType.ut_Gps;
			int mcount;
			list.add( item );
			cache.put( getKey( item.username, item.usertype ), item );
			if ( pos >= 0 )
			{
				item.initPosition = pos;
			}
			mcount = item.loadFromFile( null, size, false );
			return mcount;
		}
	}
	
	public int initReqGoodsMsg( int size )
	{
		UserMsgRec item = getValue( REQGOODSSVRMSG, IMUserType.ut_ReqGoods );
		if ( item == null )
		{
			item = new UserMsgRec();
			item.username = REQGOODSSVRMSG;
			item.realname = null;
			item.usertype = IMUserType.ut_ReqGoods;
			list.add( item );
			cache.put( getKey( item.username, item.usertype ), item );
		}
		return item.loadFromFile( null, size, false );
	}
	
	/**
	 * Maps codes 0–5 to labels; any other code gives "系统".
	 */
	public String getGpsMsgTypeStr( int type )
	{
		String ret = "系统";
		switch ( type )
		{
		case 0:
			ret = "菜单";
			break;
		case 1:
			ret = "询问";
			break;
		case 2:
			ret = "广告";
			break;
		case 3:
			ret = "调度";
			break;
		case 4:
			ret = "公司";
			break;
		case 5:
			ret = "咨讯";
			break;
		}
		return ret;
	}
	
	/**
	 * Touches only ut_User entries. The icon is always overwritten, but realname only when it is
	 * non-null.
	 */
	public void updateUserName( int icon, String username, String realname )
	{
		if ( TextUtils.isEmpty( username ) )
		{
			return;
		}
		UserMsgRec item = cache.get( getKey( username, IMUserType.ut_User ) );
		if ( item != null )
		{
			if ( realname != null )
			{
				item.realname = realname;
			}
			item.icon = icon;
			CommonState.isMsgListChange = true;
		}
	}
	
	/**
	 * Builds a received record, prefixed with "u: " when a sender is given, and files it under the
	 * system conversation.
	 */
	public void addSysMsg( MsgType msgtype, String u, String msg, int flags, long time, int wp, int lp )
	{
		if ( TextUtils.isEmpty( msg ) )
		{
			return;
		}
		MsgRec rec = new MsgRec();
		rec.flags = flags;
		rec.isrecv = true;
		rec.type = msgtype;
		if ( TextUtils.isEmpty( u ) )
		{
			rec.msg = msg;
		}
		else
		{
			rec.msg = u + ": " + msg;
		}
		rec.time = time;
		rec.wp = wp;
		rec.lp = lp;
		rec.issave = false;
		add( SYSSVRMSG, null, IMUserType.ut_System, 0, rec );
	}
	
	/**
	 * Records the message as an inform item stamped now, then refreshes the notification.
	 */
	public void createSysMsg( Context context, String formUser, String sms )
	{
		addSysMsg( MsgType.msg_Inform, formUser, sms, 0, System.currentTimeMillis(), 0, 0 );
		IM.onUpdateNotification( context );
	}
	
	/**
	 * Files the message as a received chat record under the anonymous conversation, using the
	 * ut_User type.
	 */
	public void addAnonyInfo( String reqGoodsMsg, int msgDataType, long msgTime, Boolean isread )
	{
		if ( TextUtils.isEmpty( reqGoodsMsg ) )
		{
			return;
		}
		MsgRec rec = new MsgRec();
		rec.flags = 0;
		rec.isrecv = true;
		rec.type = MsgType.msg_Chat;
		rec.isread = false;
		rec.msg = reqGoodsMsg;
		rec.time = msgTime;
		rec.wp = msgDataType;
		rec.lp = 0;
		rec.issave = false;
		add( ANONYSVRMSG , "匿名信息", IMUserType.ut_User, 0, rec );
	}
	/**
	 * Recorded as outgoing (isrecv false), so it never raises unread.
	 */
	public void addReqGoodsMsg( String reqGoodsMsg )
	{
		if ( TextUtils.isEmpty( reqGoodsMsg ) )
		{
			return;
		}
		MsgRec rec = new MsgRec();
		rec.flags = 1;
		rec.isrecv = false;
		rec.type = MsgType.msg_ReqGoods;
		rec.isread = true;
		rec.msg = reqGoodsMsg;
		rec.time = System.currentTimeMillis();
		rec.wp = 0;
		rec.lp = 0;
		rec.issave = false;
		add( REQGOODSSVRMSG , null, IMUserType.ut_ReqGoods, 0, rec );
	}

	/**
	 * With remsg null this records a new outgoing message. Otherwise it is treated as a status
	 * update for a record already in a list.
	 */
	public void addUserSendMsg( String toUserName, String toRealName, String sendMsg, MsgRec remsg, int msgDataType, int len, boolean IsOK )
	{
		if ( TextUtils.isEmpty( sendMsg )&& remsg == null )
		{
			return;
		}
		if ( remsg == null )
		{
			MsgRec rec = new MsgRec();
			if ( IsOK )
			{
				rec.flags = 1;
			}
			else
			{
				rec.flags = 0;
			}
			rec.isrecv = false;
			rec.type = MsgType.msg_Chat;
			rec.isread = true;
			rec.msg = sendMsg;
			rec.time = System.currentTimeMillis();
			rec.wp = msgDataType;
			rec.lp = len;
			rec.issave = false;
			add( toUserName, toRealName, IMUserType.ut_User, 0, rec );
		}
		else
		{
			// Only the status changes. issave false makes the next saveToFile rewrite from this
			// record, and the listener is called directly rather than posted.
			if ( IsOK )
			{
				remsg.flags = 1;
			}
			else
			{
				remsg.flags = 0;
			}
			remsg.issave = false;
			PtChatData.doChange( remsg );
		}
	}
	//添加命令类型的消息
	public void addUserCmdMsg( String toUserName, String toRealName, String sendMsg, boolean IsOK )
	{
		if ( TextUtils.isEmpty( sendMsg )  )
		{
			return;
		}
		MsgRec rec = new MsgRec();
		if ( IsOK )
		{
			rec.flags = 1;
		}
		else
		{
			rec.flags = 0;
		}
		rec.isrecv = false;
		rec.type = MsgType.msg_Command;
		rec.isread = true;
		rec.msg = sendMsg;
		rec.time = System.currentTimeMillis();
		rec.wp = 0;
		rec.lp = 0;
		rec.issave = false;
		add( toUserName, toRealName, IMUserType.ut_User, 0, rec );
	}
	/**
	 * A sender written as "Name <id>" is split only when '>' is the last character. Example: "Li
	 * Lei <lilei01>" gives realname "Li Lei" and username "lilei01"; otherwise the whole string
	 * serves as both.
	 */
	public void addUserRecvTextMsg( String fromuser, String viewtitle, int msgDataType, int icon, long msgTime, Boolean isread )
	{
		if ( !TextUtils.isEmpty( viewtitle ) && !TextUtils.isEmpty( fromuser ) )
		{
			String realname = null;
			int i = fromuser.indexOf( "<" );
			if ( i > -1 )
			{
				int j = fromuser.indexOf( ">" );
				if ( j == fromuser.length() - 1 )
				{
					// i - 1 drops the character just before '<', the separating space in the
					// example above.
					realname = fromuser.substring( 0, i - 1 );
					fromuser = fromuser.substring( i + 1, j );
				}
			}
			if ( realname == null )
			{
				realname = fromuser;
			}
			MsgRec rec = new MsgRec();
			rec.flags = 0;
			rec.isrecv = true;
			rec.type = MsgType.msg_Chat;
			rec.isread = isread;
			rec.time = msgTime;
			rec.wp = msgDataType;
			rec.lp = 0;
			rec.issave = false;
			rec.msg = viewtitle;
			add( fromuser, realname, IMUserType.ut_User, icon, rec );
		}
	}
	/**
	 * A leading positive number before the first comma is taken as a city id and stored in lp, and
	 * the first two comma-separated fields are stripped. Example: "21,x,text" gives cityid 21 and
	 * message "text". A zero or non-numeric prefix leaves the text whole.
	 */
	public void addUserRecvReqGoodsMsg( String fromuser,String reqGoodsMsg, int icon, long msgTime, Boolean isread )
	{
		if ( !TextUtils.isEmpty( reqGoodsMsg ) && !TextUtils.isEmpty( fromuser ) )
		{
			int cityid=0;
			int i = reqGoodsMsg.indexOf( "," );
			if(i>-1)
			{
				cityid=MCommon.strToInt(reqGoodsMsg.substring(0,i), 0);
				if(cityid>0)
				{
					reqGoodsMsg=reqGoodsMsg.substring(reqGoodsMsg.indexOf(",",i+1)+1);
				}
			}
			addUserReqMsg(fromuser,reqGoodsMsg,MsgChatDataType.msg_chat_ReqMsg,cityid,0,icon,msgTime,isread);
		}
	}
	/**
	 * Same sender parsing as addUserRecvTextMsg; wp, lp and flags come from the caller.
	 */
	public void addUserReqMsg( String fromuser, String reqGoodsMsg, int msgDataType, int lp, int flags, int icon, long msgTime, Boolean isread )
	{
		if ( !TextUtils.isEmpty( reqGoodsMsg ) && !TextUtils.isEmpty( fromuser ) )
		{
			String realname = null;
			int i = fromuser.indexOf( "<" );
			if ( i > -1 )
			{
				int j = fromuser.indexOf( ">" );
				if ( j == fromuser.length() - 1 )
				{
					realname = fromuser.substring( 0, i - 1 );
					fromuser = fromuser.substring( i + 1, j );
				}
			}
			if ( realname == null )
			{
				realname = fromuser;
			}
			MsgRec rec = new MsgRec();
			rec.flags = flags;
			rec.isrecv = true;
			rec.type = MsgType.msg_Chat;
			rec.isread = isread;
			rec.time = msgTime;
			rec.wp = msgDataType;
			rec.lp = lp;
			rec.issave = false;
			rec.msg = reqGoodsMsg;
			add( fromuser, realname, IMUserType.ut_User, icon, rec );
		}
	}
	
	public interface IMsgRecClickEvent
	{
		public void exec( Context context, View view, MsgRec msgrec );
	};
	
	/**
	 * Adds a clickable command entry. Its record has time 0 and issave true, and the conversation
	 * type ut_Cmd is skipped both by saveToFile and by the current-format Load.
	 */
	public void addCmd( String title, String hint, int icon, IMsgRecClickEvent click )
	{
		MsgRec rec = new MsgRec();
		rec.flags = 0;
		rec.isrecv = false;
		rec.type = MsgType.msg_Event;
		rec.isread = true;
		rec.time = 0L;
		rec.wp = 0;
		rec.lp = 0;
		rec.issave = true;
		rec.msg = hint;
		rec.onClick = click;
		add( SYSEVENTMSG + title, title, IMUserType.ut_Cmd, icon, rec );
	}
	
	public static String getUserChatFileDataPath( String username )
	{
		return CacheManage.getCachePath() + "userchatcacle/" + username + "/";
	}
	
	public static String getUserChatImageFileDataPath( String username )
	{
		return getUserChatFileDataPath( username ) + "image/";
	}
	
	/**
	 * Builds a timestamped file name in the current account's image folder, creating the folder
	 * first. atype 1 gives .png and any other value gives .jpg.
	 */
	public static String getImageMsgFileName( int atype )
	{
		String path = getUserChatImageFileDataPath( PtChatData.username );
		MCommon.CreateDir( path );
		return ( atype == 1 ) ? path + String.valueOf( System.currentTimeMillis() ) + ".png" : path + String.valueOf( System.currentTimeMillis() ) + ".jpg";
	}
	
	/**
	 * Buffers shorter than 10 bytes and type 0 are ignored. The sender name is parsed as in
	 * addUserRecvTextMsg.
	 */
	public void addUserRecvMediaMsg( String fromuser, byte[] msgbuffer, int msgDataType, int icon, long msgTime, Boolean isread )
	{
		if ( msgbuffer == null || msgbuffer.length < 10 || TextUtils.isEmpty( fromuser ) || msgDataType == 0 )
		{
			return;
		}
		String realname = null;
		int i = fromuser.indexOf( "<" );
		if ( i > -1 )
		{
			int j = fromuser.indexOf( ">" );
			if ( j == fromuser.length() - 1 )
			{
				realname = fromuser.substring( 0, i - 1 );
				fromuser = fromuser.substring( i + 1, j );
			}
		}
		if ( realname == null )
		{
			realname = fromuser;
		}
		MsgRec rec = new MsgRec();
		rec.flags = 0;
		rec.isrecv = true;
		rec.type = MsgType.msg_Chat;
		rec.isread = isread;
		rec.time = msgTime;
		rec.wp = msgDataType;
		rec.lp = 0;
		rec.issave = false;
		
		MsgStream stream = new MsgStream();
		stream.setBytes( msgbuffer );
		
		// first 4 bytes are a hex header, the rest is the file content
		if ( msgDataType == MsgChatDataType.msg_chat_Sound )
		{
			// The 4-byte header is parsed as hex text into lp.
			rec.lp = MCommon.hexToInt( new String( stream.Read( 4 ) ), 0 );
			rec.msg = getUserChatFileDataPath( fromuser );
			// When the sender's folder resolves outside the chat cache, the message is dropped
			// without being added.
			if ( !isInsideDir( CacheManage.getCachePath() + "userchatcacle/", rec.msg ) )
			{
				return;
			}
			MCommon.CreateDir( rec.msg );
			rec.msg += ( String.valueOf( System.currentTimeMillis() ) + ".amr" );
			try
			{
				stream.SaveToFile( rec.msg, 4 );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				// A failed write turns the record into a text error message, so it is still added.
				rec.msg = "[错误] 储存声音文件失败！";
				rec.wp = MsgChatDataType.msg_chat_Text;
			}
		}
		else if ( msgDataType == MsgChatDataType.msg_chat_Image )
		{
			rec.lp = MCommon.hexToInt( new String( stream.Read( 4 ) ), 0 );
			// The header value picks the image format: 1 gives a .png name.
			rec.msg = getImageMsgFileName( rec.lp );
			try
			{
				stream.SaveToFile( rec.msg, 4 );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				rec.msg = "[错误] 储存图像文件失败！";
				rec.wp = MsgChatDataType.msg_chat_Text;
			}
		}
		add( fromuser, realname, IMUserType.ut_User, icon, rec );
	}
	
	public enum IMUserType
	{
		ut_System, // 系统信息
		ut_User, // 用户信息
		ut_Gps, // GPS信息
		ut_ReqGoods, // 求货信息
		ut_GoodsInfo, // 货源信息
		ut_TempInfo,
		ut_Cmd;
		
		/**
		 * Maps by its own table rather than by ordinal: 4 gives ut_TempInfo (ordinal 5), and any
		 * unmatched value gives ut_User.
		 */
		public static IMUserType intToUserType( int aType )
		{
			switch ( aType )
			{
			case 0:
				return ut_System;
			case 1:
				return ut_User;
			case 2:
				return ut_Gps;
			case 3:
				return ut_ReqGoods;
			case 4:
				return ut_TempInfo;
			}
			return ut_User;
		};
	}
	
	//供用户新建使用的
	public UserMsgRec newUser( String username, String realname, IMUserType usertype, int icon )
	{
		// Returns the existing entry, or a new one that is not put into list or cache; addUser
		// registers it.
		UserMsgRec item = chat.getValue( username, usertype );
		if ( item == null )
		{
			item = new UserMsgRec();
			item.username = username;
			item.realname = realname;
			item.usertype = usertype;
			item.icon = icon;
		}
		return item;
	}
	public UserMsgRec addUser( String username, String realname, IMUserType usertype, int icon )
	{
		// Registers a new entry only when none exists for that name and type.
		UserMsgRec item = chat.getValue( username, usertype );
		if ( item == null )
		{
			item = new UserMsgRec();
			item.username = username;
			item.realname = realname;
			item.usertype = usertype;
			item.icon = icon;
			list.add( item );
			cache.put( getKey( username, usertype ), item );
		}
		return item;
	}
	/**
	 * Appends without checking for an existing entry with the same key; the cache then maps the
	 * key to this item.
	 */
	public UserMsgRec addUser( UserMsgRec item )
	{
		if ( item != null && !TextUtils.isEmpty( item.username ) )
		{
			list.add( item );
			cache.put( getKey( item.username, item.usertype ), item );
		}
		else
		{
			item = null;
		}
		return item;
	}
	

	public String getUserName()
	{
		return username;
	}
	
	/**
	 * Saves the outgoing account's messages before switching. fileName is reset so the index path
	 * is rebuilt for the new account.
	 */
	public void setUserName( String username )
	{
		if ( !TextUtils.isEmpty( PtChatData.username ) )
		{
			saveUserMsgList();
		}
		PtChatData.username = username;
		fileName = null;
		LoadFromFile( null );
	}
	
	public Bitmap getImg( Context context )
	{
		return UserIcon.getBitmap( context, IM.getUserIcon() );
	}
	
	/**
	 * Total unread count across all conversations.
	 */
	public int newMsgCount()
	{
		int ret = 0;
		for ( int i = 0; i < list.size(); i++ )
		{
			ret += list.get( i ).unread;
		}
		return ret;
	}
	
	public boolean getUnRead()
	{
		for ( int i = 0; i < list.size(); i++ )
		{
			if ( list.get( i ).unread > 0 )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Conversation with the largest newmsgtime. When every value is 0 the first entry is returned,
	 * and null when the list is empty.
	 */
	public UserMsgRec newMsg()
	{
		UserMsgRec ret = null;
		for ( int i = 0; i < list.size(); i++ )
		{
			if ( ret == null || ret.newmsgtime < list.get( i ).newmsgtime )
			{
				ret = list.get( i );
			}
		}
		return ret;
	}
	
	/**
	 * Writes the index and message files when the object is garbage-collected.
	 */
	@Override
	protected void finalize()
	{
		SaveToFile( null );
		Log.d( "ChatData", "finalize" );
	}
	
	/**
	 * Handles send results. The exact-class check means senders that are not PtExecSendMsg,
	 * including subclasses, are ignored, as are results without a recipient.
	 */
	public static class OnSendMsg implements INotifyEvent
	{
		@Override
		public void exec( Object sender )
		{
			if ( chat == null )
			{
				return;
			}
			if ( sender == null || sender.getClass() != PtChatManage.PtExecSendMsg.class )
			{
				return;
			}
			PtChatManage.PtExecSendMsg obj = (PtChatManage.PtExecSendMsg)sender;
			if ( TextUtils.isEmpty( obj.toUserName ) )
			{
				return;
			}
			chat.addUserSendMsg( obj.toUserName, obj.toRealName, obj.msg, obj.remsg, obj.msgChatDataType, obj.chatDataSize, obj.IsOK );
		}
	}

}
