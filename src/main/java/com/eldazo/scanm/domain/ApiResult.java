/*
 * Turns an API response that is already parsed into nested HashMaps into three typed parts: info,
 * a dataset with optional pagination, and error. The constructor reads each top-level key that is
 * present and fills the matching inner object through private setters, so callers outside can only
 * read the values. A missing section leaves its getter returning null. The inner classes are
 * non-static, so each instance belongs to the ApiResult that created it.
 */
package com.eldazo.scanm.domain;

import java.util.HashMap;
import java.util.List;

public class ApiResult {
    /**
     * Each of these three stays null unless its key is present in the map, so callers must
     * null-check getInfo, getDataSet and getError before use.
     */
    ResultInfo info = null;
    ResultDataSet dataSet = null;
    ResultError error = null;

    public ApiResult(HashMap<String, Object> map) {
        // With a null map all three getters return null.
        if(map == null)
            return;

        if(map.get("info") != null) {
            info = new ResultInfo();
            // This local named info hides the field of the same name, which is why the field is
            // reached through this.info below; the same pattern is used for error.
            HashMap<String, Object> info = (HashMap<String, Object>) map.get("info");
            if(info.get("status") != null)
                this.info.setStatus(info.get("status").toString());
            if(info.get("count") != null)
                this.info.setCount((int) info.get("count"));
            if(info.get("statusKey") != null)
                this.info.setStatusKey(info.get("statusKey").toString());
            if(info.get("message") != null)
                this.info.setMessage(info.get("message").toString());
        }

        if(map.get("dataset") != null) {
            dataSet = new ResultDataSet();
            HashMap<String, Object> dataset = (HashMap<String, Object>) map.get("dataset");
            if(dataset.get("data") != null)
                dataSet.setData((List<HashMap<String, Object>>) dataset.get("data"));

            if(dataset.get("page") != null) {
                // getPage creates the page object on first call. If the "page" key is absent, no
                // page is created here, but a later getPage still returns an empty page with all
                // fields 0.
                ResultDataSet.ResultPage page = dataSet.getPage();
                HashMap<String, Object> pagination = (HashMap<String, Object>) dataset.get("page");
                if(pagination.get("currentPage") != null)
                    page.setCurrentPage((int) pagination.get("currentPage"));
                if(pagination.get("counterPerPage") != null)
                    page.setCountPerPage((int) pagination.get("counterPerPage"));
                if(pagination.get("pageSize") != null)
                    page.setPageSize((int) pagination.get("pageSize"));
                if(pagination.get("fetchRecordCount") != null)
                    page.setFetchRecordCount((int) pagination.get("fetchRecordCount"));
                if(pagination.get("totalRecordCount") != null)
                    page.setTotalRecordCount((int) pagination.get("totalRecordCount"));
                if(pagination.get("startPage") != null)
                    page.setStartPage((int) pagination.get("startPage"));
                if(pagination.get("endPage") != null)
                    page.setEndPage((int) pagination.get("endPage"));
                if(pagination.get("prevPage") != null)
                    page.setPrevPage((int) pagination.get("prevPage"));
                if(pagination.get("nextPage") != null)
                    page.setNextPage((int) pagination.get("nextPage"));
                if(pagination.get("totalPageCount") != null)
                    page.setTotalPageCount((int) pagination.get("totalPageCount"));
            }
        }

        if(map.get("error") != null) {
            error = new ResultError();
            HashMap<String, Object> error = (HashMap<String, Object>) map.get("error");
            if(error.get("type") != null)
                this.error.setType(error.get("type").toString());
            if(error.get("message") != null)
                this.error.setMessage(error.get("message").toString());
        }
    }

    public ResultDataSet getDataSet() {
        return dataSet;
    }

    public ResultError getError() {
        return error;
    }

    public ResultInfo getInfo() {
        return info;
    }

    /**
     * Fields absent from the response stay at their defaults: null for the strings and 0 for
     * count.
     */
    public class ResultInfo {
        String status = null;
        int count = 0;
        String statusKey = null;
        String message = null;

        private void setCount(int count) {
            this.count = count;
        }

        private void setMessage(String message) {
            this.message = message;
        }

        private void setStatus(String status) {
            this.status = status;
        }

        private void setStatusKey(String statusKey) {
            this.statusKey = statusKey;
        }

        public int getCount() {
            return count;
        }

        public String getMessage() {
            return message;
        }

        public String getStatus() {
            return status;
        }

        public String getStatusKey() {
            return statusKey;
        }
    }

    public class ResultDataSet {
        List<HashMap<String, Object>> data = null;
        ResultPage page = null;

        private void setData(List<HashMap<String, Object>> data) {
            this.data = data;
        }

        public List<HashMap<String, Object>> getData() {
            return data;
        }

        /**
         * Never returns null. For example, a dataset parsed without a "page" key yields a
         * ResultPage whose getters all return 0.
         */
        public ResultPage getPage() {
            if(page == null)
                page = new ResultPage();
            return page;
        }

        /**
         * Every int left unset reads 0, so a zero from a getter cannot distinguish a missing key
         * from a real 0 in the response.
         */
        public class ResultPage {
            int currentPage;
            int countPerPage;
            int pageSize;
            int fetchRecordCount;
            int totalRecordCount;
            int startPage;
            int endPage;
            int prevPage;
            int nextPage;
            int totalPageCount;

            private void setCountPerPage(int countPerPage) {
                this.countPerPage = countPerPage;
            }

            private void setCurrentPage(int currentPage) {
                this.currentPage = currentPage;
            }

            private void setEndPage(int endPage) {
                this.endPage = endPage;
            }

            private void setFetchRecordCount(int fetchRecordCount) {
                this.fetchRecordCount = fetchRecordCount;
            }

            private void setNextPage(int nextPage) {
                this.nextPage = nextPage;
            }

            private void setPageSize(int pageSize) {
                this.pageSize = pageSize;
            }

            private void setPrevPage(int prevPage) {
                this.prevPage = prevPage;
            }

            private void setStartPage(int startPage) {
                this.startPage = startPage;
            }

            private void setTotalPageCount(int totalPageCount) {
                this.totalPageCount = totalPageCount;
            }

            private void setTotalRecordCount(int totalRecordCount) {
                this.totalRecordCount = totalRecordCount;
            }

            public int getCountPerPage() {
                return countPerPage;
            }

            public int getCurrentPage() {
                return currentPage;
            }

            public int getEndPage() {
                return endPage;
            }

            public int getFetchRecordCount() {
                return fetchRecordCount;
            }

            public int getNextPage() {
                return nextPage;
            }

            public int getPageSize() {
                return pageSize;
            }

            public int getPrevPage() {
                return prevPage;
            }

            public int getStartPage() {
                return startPage;
            }

            public int getTotalPagecount() {
                return totalPageCount;
            }

            public int getTotalRecordcount() {
                return totalRecordCount;
            }
        }

    }

    /**
     * Built only when the response has an "error" key; type and message stay null if their own
     * keys are absent.
     */
    public class ResultError {
        String type = null;
        String message = null;

        private void setMessage(String message) {
            this.message = message;
        }

        private void setType(String type) {
            this.type = type;
        }

        public String getMessage() {
            return message;
        }

        public String getType() {
            return type;
        }
    }
}
