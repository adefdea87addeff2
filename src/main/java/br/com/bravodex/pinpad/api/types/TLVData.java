/*
 * Parses a BER-TLV object into a tree. A tag whose first byte has bit 0x20 set is constructed, and
 * its value is parsed into child objects that link back through m_parent. Every node keeps
 * m_rawData trimmed to its own tag, length and value bytes, which updateFromChildren concatenates.
 * setValue rebuilds a node and then updates each ancestor in turn so the root's bytes reflect the
 * edit; findTag searches the tree depth first.
 */
package br.com.bravodex.pinpad.api.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class should only be used with TLV objects having a maximum length of 32767 bytes, 
 * going beyond that, it may not represent the correct TLV Len.
 */
public class TLVData {
	byte m_rawData[] = null;
	byte m_tag[] = null;
	byte m_len[] = null;
	byte m_value[] = null;
	int m_valueLen = 0;
	List<TLVData> m_children = null;
	TLVData m_parent = null;

	public TLVData(byte rawData[]) {
		// A null buffer leaves every field null; isConstructed then returns false and findTag
		// returns null.
		if(rawData != null) {
			m_rawData = rawData;
			parse();
			clearUnusedData();
		}
	}
	
	public TLVData(byte data[], int startPos) {
		if(data != null) {
			// Parsing starts at startPos on a copy of the rest of the array.
			m_rawData = Arrays.copyOfRange(data, startPos, data.length);
			parse();
			clearUnusedData();
		}
	}
	
	public TLVData(byte tag[], byte len[], byte value[]) {
		m_rawData = new byte[tag.length + len.length + value.length];
		System.arraycopy(tag, 0, m_rawData, 0, tag.length);
		System.arraycopy(len, 0, m_rawData, tag.length, len.length);
		System.arraycopy(value, 0, m_rawData, tag.length + len.length, value.length);
		parse();
		clearUnusedData();
	}
	
	public TLVData(byte tag[], byte value[]) {
		this(tag, getLenBytes(value.length), value);
	}
	
	public TLVData(String rawDataString) {
		this(Utils.HexStringToByteArray(rawDataString));
	}

	/**
	 * Parses the source's raw bytes into new child objects; the copy has no parent link.
	 */
	public TLVData(TLVData tagToCopy) {
		this(tagToCopy.m_rawData);
	}
	
	public void parse() {
		int tagSize = 0;
		int pos = 0;
		if((m_rawData[pos] & 0x1F) == 0x1F) { // 0x1F means a multi-byte tag.
			for(tagSize=1; (m_rawData[pos+tagSize] & 0x80) == 0x80; tagSize++) {};
			tagSize++; // tagSize is 0 based so we need to add 1.
			m_tag = new byte[tagSize];
			System.arraycopy(m_rawData, pos, m_tag, 0, tagSize);
			pos+=tagSize;
		} else {
			m_tag = new byte[1]; // If we have gotten here we have a single byte tag.
			System.arraycopy(m_rawData, pos, m_tag, 0, 1);
			pos++;
		}

		// Long form accepts 1 or 2 length bytes, so 82 01 2C gives 300; a buffer ending right
		// after the tag throws ArrayIndexOutOfBoundsException.
		if((m_rawData[pos] & 0xFF) > 0x80) {
			int lenOfLen = m_rawData[pos] & 0x0F;
			if(lenOfLen < 1 || lenOfLen > 2 || lenOfLen > (m_rawData.length-pos-1)) {
				throw new IllegalArgumentException("Unsupported TLV length field");
			}
			m_len = new byte[1+lenOfLen];
			System.arraycopy(m_rawData, pos, m_len, 0, 1+lenOfLen);
			if(lenOfLen == 1) {
				m_valueLen = m_len[1] & 0xFF;
			} else {
				byte lenBytes[] = new byte[lenOfLen];
				System.arraycopy(m_len, 1, lenBytes, 0, lenOfLen);
	            byte lenBytesInv[] = {lenBytes[1], lenBytes[0] };
	            ByteBuffer bb = ByteBuffer.wrap(lenBytesInv, 0, lenOfLen);
	            bb.order(ByteOrder.LITTLE_ENDIAN);
	            m_valueLen = bb.getShort() & 0xFFFF;
			}
			pos += (1 + lenOfLen);
		} else {
			m_len = new byte[1];
			System.arraycopy(m_rawData, pos, m_len, 0, 1);
			m_valueLen = (m_len[0] & 0xFF);
			pos++;
		}

		// m_value always has the declared length, so a short buffer leaves its tail zero-filled
		// and getTotalLen still reports the declared size.
		m_value = new byte[m_valueLen];
		if(m_valueLen <= (m_rawData.length-pos)) { // Otherwise the buffer is shorter than the reported length.
			System.arraycopy(m_rawData, pos, m_value, 0, m_valueLen);
		} else {
			System.arraycopy(m_rawData, pos, m_value, 0, m_rawData.length-pos);
		}
		m_children = new ArrayList<TLVData>();
		if((m_tag[0] & 0x20) == 0x20) {
			int processedLen = 0;
			while(processedLen < m_valueLen) {
				try {
					// Skip padding bytes between child objects
					while((processedLen < m_valueLen) && (m_value[processedLen] == 0x00 || m_value[processedLen] == (byte)0xFF)) {
						processedLen++;
					}
					if(processedLen < m_valueLen) {
						// Each child parses from a copy of the remaining value bytes and trims
						// itself to its own bytes; processedLen then skips its total length.
						byte[] toProcess = new byte[m_value.length-processedLen];
						System.arraycopy(m_value, processedLen, toProcess, 0, toProcess.length);
						TLVData newTag = new TLVData(toProcess);
						newTag.m_parent = this;
						m_children.add(newTag);
						processedLen += newTag.getTotalLen();
					}
				} catch (Exception e) {
					break;
				}
			}
		}
	}

	public byte[] getTag() {
		return m_tag;
	}

	public int getLen() {
		return m_valueLen;
	}
	
	public byte[] getValue() {
		return m_value;
	}
	
	public byte[] getLenData() {
		return m_len;
	}
	
	public byte[] getRawData() {
		return m_rawData;
	}

	public int getTotalLen() {
		return (m_tag.length + m_len.length + m_value.length);
	}
	
	/**
	 * Size of a whole long-form length field, lead byte included, so 300 gives 3.
	 */
	public static byte calcLenOfTLVLen(int dataLength) {
		return (byte) (1 + calcLenOfLen(dataLength));
	}

	/**
	 * Counts significant bits and rounds up to bytes: 300 has 9 bits, giving 2, and 0 gives 0.
	 */
	public static byte calcLenOfLen(int dataLength) {
		int dataLen = dataLength;
		byte bitCount = 0;
		while(dataLen > 0) {
			dataLen >>= 1;
			bitCount++;
		}
		return (byte) Math.ceil(bitCount/8.0);
	}
	
	public static byte[] getLenBytes(int dataLen) {
		byte[] lenBytes = null;
		if(dataLen >= 0x80) {
			byte lenOfLen = calcLenOfLen(dataLen);
			lenBytes = new byte[lenOfLen+1];
			lenBytes[0] = (byte) (0x80 | (0x0F & lenOfLen));
			
			byte[] dataLenBytes = ByteBuffer.allocate(4).putInt(dataLen).array();
			byte bytePos = lenOfLen;
			// Fills from the end backwards with the low bytes of the big-endian int, so 300
			// becomes 82 01 2C.
			for(byte i=0; i<lenOfLen; i++, bytePos--) {
				lenBytes[bytePos] = dataLenBytes[3-i];
			}
		} else {
			lenBytes = new byte[1];
			lenBytes[0] = (byte)dataLen;
		}
		return lenBytes;
	}

	public List<TLVData> getChildren() {
		return m_children;
	}

	/**
	 * For a constructed tag, parse builds new child objects, so children fetched earlier no longer
	 * belong to the tree; m_parent is untouched, so the ancestors are rebuilt afterwards.
	 */
	public void setValue(byte[] value) {
		byte tag[] = new byte[m_tag.length];
		System.arraycopy(m_tag, 0, tag, 0, m_tag.length);
		byte[] len = getLenBytes(value.length);
		m_rawData = new byte[tag.length + len.length + value.length];
		System.arraycopy(tag, 0, m_rawData, 0, tag.length);
		System.arraycopy(len, 0, m_rawData, tag.length, len.length);
		System.arraycopy(value, 0, m_rawData, tag.length + len.length, value.length);
		parse();
		clearUnusedData();
		
		if(m_parent != null) {
			m_parent.updateFromChildren();
		}
	}

	public boolean isConstructed() {
		if(m_tag == null) {
			return false;
		} else if((m_tag[0] & 0x20) == 0x20) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks this node first, then each child's subtree in order, returning the first match or
	 * null.
	 */
	public TLVData findTag(byte[] tagToFind) {
		if(m_tag != null && Arrays.equals(m_tag, tagToFind)) {			
			return this;
		} else {
			if(m_children != null) {
				for(TLVData tag : m_children) {
					TLVData foundTag = tag.findTag(tagToFind);
					if(foundTag != null) {
						return foundTag;
					}
				}
			}
		}
		return null;
	}
	
	private void clearUnusedData() {
		// Drop any trailing bytes that do not belong to this tag.
		if(m_rawData.length > getTotalLen()) { 
			byte[] tmpData = new byte[getTotalLen()];
			System.arraycopy(m_rawData, 0, tmpData, 0, getTotalLen());
			m_rawData = tmpData;
		}
	}
	
	public void updateFromChildren() {
		int rawDataLen = 0;
		// Relies on each child's raw bytes being exactly its total length; the length field may
		// change size (a value growing past 127 bytes adds a length byte), which is why the parent
		// is rebuilt as well.
		for(TLVData tag : m_children) {
			rawDataLen += tag.getTotalLen();
		}
		byte[] len = getLenBytes(rawDataLen);
		byte[] newRawData = new byte[m_tag.length + len.length + rawDataLen];
		int newRawDataPos = 0;
		System.arraycopy(m_tag, 0, newRawData, newRawDataPos, m_tag.length);
		newRawDataPos += m_tag.length;
		System.arraycopy(len, 0, newRawData, newRawDataPos, len.length);
		newRawDataPos += len.length;
		for(TLVData tag : m_children) {
			System.arraycopy(tag.getRawData(), 0, newRawData, newRawDataPos, tag.getTotalLen());
			newRawDataPos += tag.getTotalLen();
		}
		m_rawData = newRawData;
		m_len = len;
		m_valueLen = rawDataLen;
		m_value = Arrays.copyOfRange(newRawData, m_tag.length + len.length, newRawData.length);
		if(m_parent != null) {
			m_parent.updateFromChildren();
		}
	}
}
