/*
 * Caches payment records page by page in a map keyed by page number, next to a total count and the
 * current page. The current-page methods read currentPage at call time, so after setCurrentPage(2)
 * a call to setCurrentPagePayRecord(list) stores the list under key 2.
 */
package com.evdavan.pay.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PayRecordList implements Serializable {
	
	private int count;
	private int currentPage;
	private Map<Integer, ArrayList<PayRecord>> payRecordListPageMap = new HashMap<Integer, ArrayList<PayRecord>>();

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * @return the currentPage
	 */
	public int getCurrentPage() {
		return currentPage;
	}
	
	public ArrayList<PayRecord> getCurrentPagePayRecord(){
		// Returns null for any page not yet stored; count is set separately and is never derived
		// from the map.
		return payRecordListPageMap.get(currentPage);
	}
	
	public ArrayList<PayRecord> getPagePayRecord(int page){
		return payRecordListPageMap.get(page);
	}
	
	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}
	
	/**
	 * @param currentPage the currentPage to set
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	
	public void setCurrentPagePayRecord(ArrayList<PayRecord> payRecordList){
		payRecordListPageMap.put(currentPage, payRecordList);
	}
	
	public void setPagePayRecord(int page,ArrayList<PayRecord> payRecordList){
		payRecordListPageMap.put(page, payRecordList);
	}

	@Override
	public String toString() {
		return "PayRecordList{" +
				"count=" + count +
				", currentPage=" + currentPage +
				", payRecordListPageMap=" + payRecordListPageMap +
				'}';
	}
}
