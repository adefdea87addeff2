/*
 * Splits a buffer of back-to-back tag and length headers into TLData objects in order; an empty
 * buffer gives an empty list.
 */
package br.com.bravodex.pinpad.api.types;

import java.util.ArrayList;
import java.util.List;

public class TLDataList {
	List<TLData> m_objectList = null;
	
	public TLDataList(byte rawData[]) {		
		m_objectList = new ArrayList<TLData>();
		
		int processedLen = 0;
		TLData newDO = null;
		while(processedLen < rawData.length) {
			byte[] toProcess = new byte[rawData.length-processedLen];
			System.arraycopy(rawData, processedLen, toProcess, 0, toProcess.length);
			newDO = new TLData(toProcess);
			m_objectList.add(newDO);
			// Every header counts at least two bytes, so the loop always advances.
			processedLen += newDO.getTotalLen();
		}			
	}
	
	public List<TLData> getList() {
		return m_objectList;
	}
}
