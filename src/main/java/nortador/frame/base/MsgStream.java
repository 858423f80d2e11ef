/*
 * A growable byte buffer with a logical size and a single cursor shared by reads and writes, used
 * as the stream the message classes write to and read from. Writes at position extend size and
 * grow the backing array through SetCapacity and Realloc in steps of MemoryDelta; reads copy bytes
 * out from position up to size. Whole-buffer helpers convert to and from byte arrays, strings in
 * the platform charset, and files.
 */
package nortador.frame.base;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import nortador.frame.common.MCommon;

/**
 * 数据流
 */
public final class MsgStream {
	/**
	 * Minimum capacity and growth step: arrays the class allocates itself are at least this long,
	 * and Realloc rounds requested sizes up to a multiple of it.
	 */
	private static int MemoryDelta = 512;
	private byte[] data;
	private int size;
	public int position;

	/**
	 * 构造一个数据流
	 */
	public MsgStream() {
		Clear();
	}

	/**
	 * 构造一个数据流
	 * 
	 * @param memSize 流的大小
	 */
	public MsgStream(int memSize) {
		size = 0;
		position = 0;
		// Requests below 512 still get a 512-byte array; size starts at 0 whatever the capacity.
		if (memSize < MemoryDelta)
			data = new byte[MemoryDelta];
		else
			data = new byte[memSize];
	}

	/**
	 * 构造一个数据流
	 * 
	 * @param avData
	 *            数据流包
	 */
	public MsgStream(byte avData[]) {
		if (avData == null)
			Clear();
		else {
			int i = avData.length;
			size = i;
			position = 0;

			// The copy keeps the caller's array separate; size is the data length and position
			// starts at the beginning for reading.
			if (i < MemoryDelta)
				data = new byte[MemoryDelta];
			else
				data = new byte[i];
			System.arraycopy(avData, 0, data, 0, i);
		}
	}

	/**
	 * 获取当前流的大小
	 * 
	 * @return 流的大小
	 */
	public int getSize() {
		return size;
	}

	/**
	 * 设置流的容器大小
	 * 
	 * @param NewCapacity
	 *            新大小
	 */
	protected void SetCapacity(int NewCapacity) {
		Realloc(NewCapacity);
		// size takes the unrounded value, so after rounding the array may be longer than size.
		size = NewCapacity;
	}

	/**
	 * 分配流空间
	 * 
	 * @param NewCapacity
	 *            新大小
	 */
	protected void Realloc(int NewCapacity) {
		if (NewCapacity > 0 && NewCapacity != data.length) {
			// Rounds up to a multiple of MemoryDelta: 700 becomes 1211, minus 1211 % 512 = 187,
			// giving 1024.
			NewCapacity += (MemoryDelta - 1);
			NewCapacity -= (NewCapacity % MemoryDelta);
		}
		if (NewCapacity != data.length) {
			// Capacity 0 resets to an empty 512-byte buffer; an empty stream gets a fresh array
			// since there is nothing to keep, otherwise the old contents are copied over.
			if (NewCapacity == 0)
				Clear();
			else if (size == 0)
				data = new byte[NewCapacity];
			else {
				byte tmp[] = new byte[NewCapacity];
				System.arraycopy(data, 0, tmp, 0, data.length);
				data = tmp;
			}
		}
	}

	/**
	 * 清除流
	 */
	public void Clear() {
		size = 0;
		position = 0;
		data = new byte[MemoryDelta];
	}

	/**
	 * 获取流包的字符串表示
	 * 
	 * @return 流包的字符串表示
	 */
	public String getData() {
		byte[] bs = getBytes();
		// Decodes with the platform default charset; an empty stream gives an empty string rather
		// than null.
		return bs == null ? "" : new String(bs);
	}

	/**
	 * 设置流包
	 * 
	 * @param avBuffer
	 *            数据缓冲区
	 */
	public void setData(String avBuffer) {
		byte[] buf = avBuffer.getBytes();
		setBytes(buf);
	}

	/**
	 * 获取流包的二进制数据
	 * 
	 * @return 流包的二进制数据
	 */
	public byte[] getBytes() {
		byte[] bs;
		// Returns a copy of exactly size bytes, or null when the stream is empty.
		if (size > 0) {
			bs = new byte[size];
			System.arraycopy(data, 0, bs, 0, size);
		} else {
			bs = null;
		}
		return bs;
	}

	/**
	 * 设置流包的二进制数据
	 * 
	 * @param avData
	 *            数据缓冲区
	 */
	public void setBytes(byte[] avData) {
		Clear();
		if (avData != null) {
			// Adopts the given array without copying, so later writes through the stream change
			// it; position stays at 0 from Clear.
			data = avData;
			size = data.length;
		}
	}

	/**
	 * 指定二进制在流中的开始位置
	 * 
	 * @param avData
	 *            二进制数据
	 * @return 二进制数据在流中的开始位置
	 */
	public int posBytes(byte[] avData) {
		if (avData == null)
			return -1;
		else {
			int l = avData.length;
			if (l > 0) {
				// Searches from the current position up to the last offset where the pattern still
				// fits and returns an absolute index; an empty pattern or no match gives -1.
				for (int i = position; i <= size - l; i++)
					if (data[i] == avData[0]) {
						int j = 1;
						while (j < l && data[i + j] == avData[j])
							j++;
						if (j >= l)
							return i;
					}
			}
			return -1;
		}
	}

	/**
	 * 写二进制到流包中
	 * 
	 * @param avData
	 *            需要写流的二进制数组
	 * @param Count
	 *            二进制数组长度
	 * @return 实际写的字节数
	 */
	public int Write(byte[] avData, int Count) {
		if ((position < 0) || (Count < 0)) {
			Count = 0;
		} else {
			int Pos = position + Count;
			// Pos 0 can only come from Count 0 at position 0, which writes nothing and returns 0.
			if (Pos > 0) {
				if (Pos > size) {
					// Grows when the end would reach or pass the last slot of the array; size then
					// becomes the new end.
					if (Pos > data.length - 1)
						SetCapacity(Pos);
					size = Pos;
				}
				// 如果写入长度超出avData大小，则在后面补零，位置后移
				if (Count > avData.length) {
					byte[] b;
					if (avData.length == 0) {
						b = new byte[Count];
					} else {
						System.arraycopy(avData, 0, data, position, avData.length);
						b = new byte[Count - avData.length];
					}
					for (int i = 0; i < b.length; i++)
						b[i] = 0;
					System.arraycopy(b, 0, data, position + avData.length, b.length);
				} else {
					System.arraycopy(avData, 0, data, position, Count);
				}
				position = Pos;
			} else {
				Count = 0;
			}
		}
		return Count;
	}

	/**
	 * 从流中读取数据
	 * 
	 * @param Count
	 *            读取数据长度
	 * @return 实际读取的数据
	 */
	public byte[] Read(int Count) {
		byte[] result;
		int i;
		result = null;
		if ((position >= 0) && (Count >= 0)) {
			// Returns at most the bytes left between position and size and advances past them;
			// nothing left gives null, while Count 0 with bytes left gives an empty array.
			i = size - position;
			if (i > 0) {
				if (i > Count)
					i = Count;
				result = new byte[i];
				System.arraycopy(data, position, result, 0, i);
				position += i;
			}
		}
		return result;
	}

	/**
	 * 保存成文件
	 * 
	 * @param FileName
	 *            保存的文件名
	 * @throws IOException
	 *             写文件时的异常
	 */
	public void SaveToFile(String FileName) throws IOException {
		// Calls DeleteDir on the target path and CreateDir on its extracted directory before
		// writing the first size bytes.
		MCommon.DeleteDir(FileName);
		MCommon.CreateDir(MCommon.ExtractDir(FileName));
		FileOutputStream fos = new FileOutputStream(FileName, false);
		try {
			fos.write(data, 0, size);
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				Log.e("Error", e.getMessage());
			}
		}
	}

	/**
	 * 保存成文件
	 * 
	 * @param FileName
	 *            保存的文件名
	 * @param offset 读取数据的偏移量
	 * @throws IOException
	 *             写文件时的异常
	 */
	public void SaveToFile(String FileName, int offset) throws IOException {
		if (offset < 0)
			offset = 0;
		// A negative offset counts as 0, and an offset at or past size writes no file at all.
		if (offset < size) {
			MCommon.DeleteDir(FileName);
			MCommon.CreateDir(MCommon.ExtractDir(FileName));
			FileOutputStream fos = new FileOutputStream(FileName, false);
			try {
				fos.write(data, offset, size - offset);
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e("Error", e.getMessage());
				}
			}
		}
	}

	/**
	 * 从文件加载数据流
	 * 
	 * @param FileName
	 *            加载的文件名
	 * @throws IOException
	 *             读文件时的异常
	 */
	public void LoadFromFile(String FileName) throws IOException {
		// A missing file leaves the stream as it was.
		if (MCommon.existsFile(FileName)) {
			FileInputStream in = new FileInputStream(FileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			byte[] temp = new byte[8192];
			int asize;
			while ((asize = in.read(temp)) != -1) {
				out.write(temp, 0, asize);
			}
			in.close();
			data = out.toByteArray();
			size = data.length;
			// The array is replaced by one exactly the file's length and position is left at the
			// end, so a following Write appends; reading requires setting position back to 0
			// first.
			position = data.length;
		}
	}
}
