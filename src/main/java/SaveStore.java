/*
 * Reads and writes the game's byte data through one shared static reader and one shared writer.
 * Resource files, record-store data or a byte array are opened into a DataInputStream, which the
 * typed readers then consume. Writes are buffered in memory and then copied into record 1 of a
 * named record store at a given offset. Each open closes the stream already open, so only one read
 * and one write exist at a time. The constructor must run before openResource, and ensureStore
 * must run before any write, since writing opens the store without creating it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * 保存管理类
 */
public final class SaveStore {
	/** 父类引用 */
	private static Canvas canvas = null;
	/** 字节数据输入流 */
	private static DataInputStream reader = null;
	/** 字节数据输入流 */
	private static InputStream input = null;
	/** 字节数据输出流 */
	private static DataOutputStream writer = null;
	/** 当前操作的记录名称 */
	private static String recordName = null;
	/** 输出流字节缓冲 */
	private static ByteArrayOutputStream buffer = null;
	/** 当前写入记录偏移数值 */
	private static int offset = 0;

	/**
	 * 构造函数
	 * 
	 * @param canvas
	 *            父类引用
	 */
	public SaveStore(Canvas canvas) {
		SaveStore.canvas = canvas;
	}

	/**
	 * Opens, reads to the end and closes in one call; the result is null if reading fails.
	 */
	static byte[] loadBytes(String resource) {
		openResource(resource);
		byte[] data = readRemaining();
		closeStreams();
		return data;
	}

	/**
	 * The limit is unused and the write always starts at offset 0, so only the record's first
	 * data.length bytes change. Null or empty data is ignored.
	 */
	static void saveBytes(String resource, int limit, byte[] data) {
		if (data == null) {
			return;
		}
		if (data.length <= 0) {
			return;
		}
		beginWrite(resource, 0);
		writeBytes(data);
		endWrite();
	}

	/**
	 * Always returns a 2400-byte buffer; bytes that could not be read stay zero, so a missing
	 * store gives all zeros.
	 */
	static final byte[] loadRecord(String resource, int unused1,
			int unused2) {
		byte[] data = new byte[2400];
		openRecord(resource, 0);
		readFully(data);
		closeStreams();
		return data;
	}

	/**
	 * Copies record 1 into memory and closes the store at once, so reads never hold the store
	 * open. A negative offset skips nothing.
	 */
	private static boolean openRecord(String recordName, int offset) {
		RecordStore store = null;
		try {
			closeStreams();
			store = RecordStore.openRecordStore(recordName, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			store = null;

			input = new ByteArrayInputStream(data);
			reader = new DataInputStream(input);

			if (offset >= 0) {
				reader.skipBytes(offset);
			}
			return true;
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
			closeStreams();
			return false;
		}
	}

	static boolean openResource(String resource) {
		try {
			closeStreams();
			input = canvas.getClass().getResourceAsStream(resource);
			reader = new DataInputStream(input);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static boolean openBytes(byte[] data) {
		try {
			closeStreams();
			input = new ByteArrayInputStream(data);
			reader = new DataInputStream(input);
			return true;
		} catch (Exception e) {
			closeStreams();
			return false;
		}
	}

	/**
	 * The fields are cleared in finally even when a close throws, so the next open starts clean;
	 * the result is false only if a close threw.
	 */
	static boolean closeStreams() {
		try {
			if (input != null) {
				input.close();
			}
			if (reader != null) {
				reader.close();
			}
		} catch (Exception e) {
			return false;
		} finally {
			reader = null;
			input = null;
			System.gc();
		}
		return true;
	}

	/**
	 * Creates the store only when opening it without creation fails. The new store gets one zeroed
	 * 2400-byte record whatever recordSize is, and an existing store is left as it is.
	 */
	static boolean ensureStore(String recordName, int recordSize) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, false);
			store.closeRecordStore();
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
			try {
				store = RecordStore.openRecordStore(recordName, true);
				byte[] data = new byte[2400];
				store.addRecord(data, 0, data.length);
				store.closeRecordStore();
			} catch (Exception ex) {
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (Exception ignored) {
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * endWrite runs first, so any pending write reaches its store before the new buffer replaces
	 * it.
	 */
	private static boolean beginWrite(String recordName, int offset) {
		try {
			endWrite();
			SaveStore.recordName = null;
			buffer = new ByteArrayOutputStream();
			writer = new DataOutputStream(buffer);
			SaveStore.offset = offset;
			SaveStore.recordName = recordName;
			return true;
		} catch (Exception e) {
			endWrite();
			return false;
		}
	}

	/**
	 * Writes back the whole record, so its size never changes. For example, 10 buffered bytes at
	 * offset 0 in a 2400-byte record replace bytes 0 to 9 and keep the other 2390. If offset plus
	 * length passes the record's end, arraycopy throws and the record is left unchanged.
	 */
	private static boolean endWrite() {
		RecordStore store = null;
		try {
			if (buffer != null && recordName != null) {
				byte[] data = null;
				if ((data = buffer.toByteArray()) != null) {
					store = RecordStore.openRecordStore(recordName, false);
					byte[] record = store.getRecord(1);
					System.arraycopy(data, 0, record, offset, data.length);
					store.setRecord(1, record, 0, record.length);
					store.closeRecordStore();
					store = null;
				}
				recordName = null;
			}
			if (writer != null) {
				writer.close();
				writer = null;
			}
			if (buffer != null) {
				buffer.close();
				buffer = null;
			}
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ignored) {
				}
			}
			if (buffer != null) {
				try {
					buffer.close();
				} catch (Exception ignored) {
				}
			}
			return false;
		} finally {
			recordName = null;
			buffer = null;
			writer = null;
		}
		return true;
	}

	private static boolean readFully(byte[] data) {
		try {
			reader.readFully(data);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads 10240-byte chunks until end of stream; any failure returns null and drops what was
	 * read.
	 */
	private static byte[] readRemaining() {
		byte[] data = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[10240];
			int read;
			while ((read = reader.read(chunk)) != -1) {
				stream.write(chunk, 0, read);
			}
			data = stream.toByteArray();
			stream.close();
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
		return data;
	}

	private static boolean writeBytes(byte[] data) {
		try {
			writer.write(data);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The typed readers return 0 on failure, so a broken stream reads as zero values; for example,
	 * a zero count yields empty arrays.
	 */
	private static int readUByte() {
		int value;
		try {
			value = reader.readUnsignedByte();
		} catch (Exception e) {
			return 0;
		}
		return value;
	}

	private static int readShort() {
		int value;
		try {
			value = reader.readShort();
		} catch (Exception e) {
			return 0;
		}
		return value;
	}

	private static int readInt() {
		int value;
		try {
			value = reader.readInt();
		} catch (Exception e) {
			return 0;
		}
		return value;
	}

	/**
	 * The layout is a short count, then count int lengths, then each array's bytes in order; for
	 * example, count 2 with lengths 3 and 1 reads 4 more bytes.
	 */
	static byte[][] readByteArrays() {
		int count = readShort();
		int[] lengths = new int[count];
		for (int i = 0; i < count; i++) {
			lengths[i] = readInt();
		}
		int[] localLengths = lengths;
		byte[][] result = new byte[lengths.length][0];
		for (int i = 0; i < localLengths.length; i++) {
			result[i] = new byte[localLengths[i]];
			readFully(result[i]);
		}
		return result;
	}

	/**
	 * The layout is a skipped short, a short count and a skipped byte, then each string; a
	 * negative count gives an empty array.
	 */
	static String[] readStrings() {
		readShort();
		int count;
		if ((count = readShort()) < 0) {
			return new String[0];
		}
		String[] values = new String[count];
		readUByte();
		for (int i = 0; i < values.length; i++) {
			values[i] = readString();
		}
		return values;
	}

	/**
	 * Each string is a short byte length followed by UTF-8 bytes; length 0 gives "" and a decoding
	 * failure gives null.
	 */
	private static String readString() {
		int length;
		if ((length = readShort()) == 0) {
			return "";
		}
		byte[] bytes = null;
		readFully(bytes = new byte[length]);
		try {
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

}
