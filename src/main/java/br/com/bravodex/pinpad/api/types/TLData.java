/*
 * Parses only the tag and length header of a BER-TLV object, with no value bytes. It reads either
 * a raw buffer or separate tag and length arrays joined and then parsed. getTotalLen gives the
 * header size that TLDataList uses to step to the next entry.
 */
package br.com.bravodex.pinpad.api.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class should only be used with TLV objects having a maximum length of 32767 bytes, 
 * going beyond that, it may not represent the correct TLV Len.
 */
public class TLData {
	byte m_rawData[] = null;
	byte m_tag[] = null;
	byte m_len[] = null;
	int m_valueLen = 0;

	public TLData(byte rawData[]) {
		m_rawData = rawData;
		parse();
	}

	public TLData(byte tag[], byte len[]) {
		m_rawData = new byte[tag.length + len.length];
		System.arraycopy(tag, 0, m_rawData, 0, tag.length);
		System.arraycopy(len, 0, m_rawData, tag.length, len.length);
		parse();
	}

	public void parse() {
		int tagSize = 0;
		int pos = 0;
		if((m_rawData[pos] & 0x1F) == 0x1F) { // 0x1F means a multi-byte tag.
			// The loop stops at the first following byte with bit 8 clear, so 9F 02 gives a 2-byte
			// tag.
			for(tagSize=1; (m_rawData[pos+tagSize] & 0x80) == 0x80; tagSize++) {};
			tagSize++; // tagSize is 0 based so we need to add 1.
			m_tag = new byte[tagSize];
			System.arraycopy(m_rawData, pos, m_tag, 0, tagSize);
			pos+=tagSize;
		} else {
			m_tag = new byte[1]; // If we have gotten here we have a single byte tag.
			System.arraycopy(m_rawData, pos, m_tag, 0, 1);
			pos+=1;
		}

		// A first length byte above 0x80 is long form, whose low nibble counts the length bytes
		// that follow; only 1 or 2 are accepted, and 0x80 itself is read as the short-form value
		// 128.
		if((pos <= m_rawData.length-1) && ((m_rawData[pos] & 0xFF) > 0x80)) {
			int lenOfLen = m_rawData[pos] & 0x0F;
			if(lenOfLen < 1 || lenOfLen > 2 || lenOfLen > (m_rawData.length-pos-1)) {
				throw new IllegalArgumentException("Unsupported TLV length field");
			}
			m_len = new byte[1+lenOfLen];
			System.arraycopy(m_rawData, pos, m_len, 0, 1+lenOfLen);
			if(lenOfLen == 1) {
				m_valueLen = m_len[1] & 0xFF;
			} else {
				// Example: 82 01 2C swaps to 2C 01, which read little-endian gives 300.
				byte lenBytesInv[] = {m_len[2], m_len[1] };
				ByteBuffer bb = ByteBuffer.wrap(lenBytesInv, 0, lenOfLen);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				m_valueLen = bb.getShort() & 0xFFFF;
			}
			pos += (1 + lenOfLen);
		} else {
			m_len = new byte[1];
			// A buffer that ends right after the tag gives a value length of 0.
			if(pos <= m_rawData.length-1) {
				System.arraycopy(m_rawData, pos, m_len, 0, 1);
			} else {
				m_len[0] = 0;
			}
			m_valueLen = (m_len[0] & 0xFF);
			pos++;
		}
	}

	public byte[] getTag() {
		return m_tag;
	}

	public int getLen() {
		return m_valueLen;
	}

	public int getTotalLen() {
		return (m_tag.length + m_len.length);
	}

	public boolean isConstructed() {
		if((m_tag[0] & 0x20) == 0x20) {
			return true;
		} else {
			return false;
		}
	}

}
