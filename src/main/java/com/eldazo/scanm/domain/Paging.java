/*
 * Holds a 1-based page number, a page size and a total row count, and derives from them the
 * inclusive row range for the current page and the number of pages.
 */
package com.eldazo.scanm.domain;

public class Paging {

	private int currentPage = 0;	//현재 페이지
	private int countPerPage = 100;		//페이지당 글의 갯수
	private int totalCount = 0;			//총 글의 갯수
	private String orderBy = "";

	public int getCountPerPage() {
		return countPerPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getEndPage() {
		try {
			// With currentPage 3 and countPerPage 100 this gives 300, the last row of that page;
			// with the default currentPage 0 it gives 0.
			return this.currentPage * this.countPerPage;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public int getStartPage() {
		try {
			// Same example: (3 - 1) * 100 + 1 = 201, so the page covers rows 201 to 300. With
			// currentPage 0 the result is -99.
			return ((this.currentPage - 1) * this.countPerPage) + 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getTotalPage() {
		// Divides as doubles so a partial page rounds up: 250 rows at 100 per page gives ceil(2.5)
		// = 3. If countPerPage is 0, a positive total gives Integer.MAX_VALUE and a zero total
		// gives 0.
		return (int)Math.ceil((double)this.totalCount / this.countPerPage);
	}

	public void setCountPerPage(int countPerPage) {
		this.countPerPage = countPerPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

}
