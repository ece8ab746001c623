/*
 * Bridges the app's map-based data to the scanner's local SQLite tables and to HTTP calls.
 * dotDataUpdate takes one DOT record as a nested map and flattens each level into String maps with
 * convertToStringMap. It then upserts the record into DOT_INFO, DOT_METADATA and DOT_OFFLINE_INFO,
 * choosing create or update by probing with loadData. dotListUpdate wraps that with listener
 * callbacks and a stored last-update stamp, while loadDotInfoByDotSeq and loadDotOfflineInfo read
 * the three tables back and nest the child rows. Each table call builds a fresh ScannerManagerDAO
 * on the context field, and the getApiCall overloads block until their request ends.
 */
package com.eldazo.scanm.service;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.eldazo.scanm.common.util.CommonUtil;
import com.eldazo.scanm.common.util.SendRequest;
import com.eldazo.scanm.common.util.StringUtil;
import com.eldazo.scanm.dao.ScannerManagerDAO;
import com.eldazo.scanm.domain.ApiResult;
import com.eldazo.scanm.domain.ResultMap;
import com.eldazo.scanm.service.wrapper.listener.DataSyncListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * API 호출을 위한 ScannerApiBO Class
 */
public class ScannerApiBO extends Activity {

    /**
     * Used only by the two-argument getApiCall for its online check.
     */
    protected Activity activity;
    /**
     * Passed to every ScannerManagerDAO built here and to the three-argument getApiCall;
     * dotListUpdate takes its own Context parameter for the stored update stamp instead.
     */
    protected Context context;

    public ScannerApiBO(Activity activity, Context applicationContext) {
        this.activity = activity;
        this.context = applicationContext;
    }

    /**
     * Scanner App에서 사용하는 Map타입(HashMap<String,Object>)을 Scanner SDK에서 사용하는 타입으로 형변환
     */
    protected HashMap<String, String> convertToStringMap(HashMap<String, Object> param ) {
        // Copies only String values and Integer values (as decimal text); any other value,
        // including null, lists and other number types, is skipped, so {dotId="A1", dotSeq=7,
        // metadataLang=[...]} becomes {dotId="A1", dotSeq="7"}.
        Set<String> key = param.keySet();
        Iterator<String> keys = key.iterator();
        HashMap<String, String> map = new HashMap<String, String>();

        if (key.size() > 0) {
            while(keys.hasNext()){
                String tmp = keys.next();
                String value = null;
                if (param.get(tmp) instanceof String) {
                    value = (String) param.get(tmp);
                } else if(param.get(tmp) instanceof Integer) {
                    value = String.valueOf(param.get(tmp));
                } else {
                    continue;
                }

                map.put(tmp, value);
            }
        }

        return map;
    }

    /**
     * Map 형태로 넘어온 파라미터를 ResultMap 타입으로 형변환
     */
    public ResultMap convertHashMapToResultMap(HashMap<String,Object> param) {
        // Unlike convertToStringMap, values that are neither String nor Integer are passed on as
        // they are rather than skipped; Integer values still become decimal text.
        Set<String> key = param.keySet();
        Iterator<String> keys = key.iterator();
        ResultMap resultMap = new ResultMap();

        if(key.size() > 0) {
            while(keys.hasNext()){

                String tmp = keys.next();
                resultMap.convertPut(tmp, ( param.get(tmp) instanceof String ? (String) param.get(tmp) : ( param.get(tmp) instanceof Integer ? String.valueOf(param.get(tmp)) : param.get(tmp) ) ) );
            }
        }
        return resultMap;
    }

    /**
     * SQLite Database create
     * @param tableName 테이블명
     */
    public boolean create(String tableName, HashMap<String, String> content) {

        // Each call constructs its own ScannerManagerDAO, so the loadData, create and update calls
        // made by one dotDataUpdate each use a separate DAO instance.
        ScannerManagerDAO scannerManagerDAO = new ScannerManagerDAO(context);
        return scannerManagerDAO.create(tableName, content);
    }

    /**
     * SQLite Database delete
     * @param tableName 대상테이블명
     */
    public boolean delete(String tableName, Map<String,String> content) {
        ScannerManagerDAO scannerManagerDAO = new ScannerManagerDAO(context);
        return scannerManagerDAO.delete(tableName, content);
    }

    /**
     * 서버에서 받아온 DOT DATA를 Scanner SDK DB에 저장한다.
     *
     * @param param DOT 데이터
     * @return param의 DOT Data를 DB에 저장 성공이면 true, 실패면 false
     */
    public boolean dotDataUpdate(HashMap<String, Object> param) {

        // Stays false from the first failed write on: the writes after it are skipped.
        boolean result = false;

        String dotId = "";

        // Casting dotId to String throws if the map holds another type; that and any other
        // exception in the three steps lands in the catch below and makes the method return false.
        try {
            // DOT_INFO 데이터 갱신
            dotId = StringUtil.trimString((String) param.get("dotId"));

            HashMap<String, String> whereParam = new HashMap<String, String>();
            whereParam.put("dotId", dotId);

            // The whole record is flattened, so list values such as metadataLang and
            // offlineFileInfo are skipped and only String and Integer fields reach DOT_INFO.
            HashMap<String, String> param_string = convertToStringMap(param);

            // Only a null result counts as no existing row and leads to create; any non-null list,
            // even an empty one, leads to update keyed by dotId.
            if ( loadData("DOT_INFO", whereParam) == null ) {
                result = create("DOT_INFO", param_string);
            } else {
                result = update("DOT_INFO", param_string, whereParam);
            }

            // Unchecked cast: a value that is not a List throws ClassCastException, which the
            // catch turns into false.
            List<HashMap<String,Object>> metaList = (List<HashMap<String, Object>>) param.get("metadataLang");

            // DOT_METADATA 데이터 갱신
            if ( result && metaList != null && metaList.size() > 0 ) {
                // One where map is reused for every item; each pass overwrites both keys, so no
                // condition from the previous item remains.
                whereParam = new HashMap<String, String>();

                for(int i = 0; i < metaList.size(); i++) {
                    HashMap<String,Object> metaMap = metaList.get(i);

                    // String.valueOf turns a missing dotSeq into the text "null" instead of
                    // failing, and a missing langCd puts a null value into the condition.
                    whereParam.put("dotSeq", String.valueOf(metaMap.get("dotSeq")));
                    whereParam.put("langCd", (String) metaMap.get("langCd"));

                    param_string = convertToStringMap(metaMap);
                    // Each item is probed by the pair dotSeq and langCd, so every language of a
                    // DOT is looked up and written on its own.
                    if ( loadData("DOT_METADATA", whereParam) == null ) {
                        result = create("DOT_METADATA", param_string);
                    } else {
                        result = update("DOT_METADATA", param_string, whereParam);
                    }
                    if ( !result ) {
                        break;
                    }
                }
            }

            List<HashMap<String,Object>> offMetaList = (List<HashMap<String, Object>>) param.get("offlineFileInfo");
            // DOT_OFFLINE_INFO 데이터 갱신
            if ( result && offMetaList != null && offMetaList.size() > 0 ) {
                whereParam = new HashMap<String, String>();

                for(int i = 0; i < offMetaList.size(); i++) {
                    HashMap<String,Object> metaMap = offMetaList.get(i);

                    whereParam.put("dotSeq", String.valueOf(metaMap.get("dotSeq")));
                    // Offline items are probed by dotSeq plus dotOfflineSeq, with missing values
                    // becoming the text "null" as above.
                    whereParam.put("dotOfflineSeq", String.valueOf(metaMap.get("dotOfflineSeq")));

                    param_string = convertToStringMap(metaMap);

                    if ( loadData("DOT_OFFLINE_INFO", whereParam) == null ) {
                        result = create("DOT_OFFLINE_INFO", param_string);
                    } else {
                        result = update("DOT_OFFLINE_INFO", param_string, whereParam);
                    }
                    if ( !result ) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("ScannerApiBO", e.toString());
            return false;
        }

        return result;
    }

    /**
     * DOT DATA를 서버에서 조회하여 SCANNER SDK DB 저장 데이터를 갱신한다.
     * @param dotListParam 대상 DOT 정보
     */
    public void dotListUpdate(Context context, HashMap<String,Object> dotListParam, DataSyncListener listener ) {

        try {
            // With nothing saved yet the stamp is fourteen zeros, so a first sync with updtDt
            // "00000000000003" compares as newer and replaces it.
            String lastUpdateDt = CommonUtil.getReaderString(context, "dotIdLastUpdateDate", "00000000000000");

            // DOT ID 학습 데이터 동기화 실행
            listener.downloadProgress(0);

            // Progress goes from 0 straight to 100 with no steps between, and only when the whole
            // upsert succeeded; on failure onFail fires without reaching 100.
            if ( dotDataUpdate(dotListParam) ) {
                listener.downloadProgress(100);

                String updDate = StringUtil.trimString((String) dotListParam.get("updtDt"));
                // 업데이트 되지 않은 경우 업데이트 일자는 현재 값으로 유지
                if ( !StringUtil.trimString(updDate).equals("") && StringUtil.trimString(updDate).compareTo(lastUpdateDt) > 0) {
                    // compareTo is lexicographic, matching numeric order only for stamps of equal
                    // length and layout; stored "00000000000005" against updtDt "00000000000007"
                    // is positive, so the stamp moves forward, while an older, equal or empty
                    // updtDt keeps the stored one.
                    lastUpdateDt = updDate;
                }
                listener.onSuccess();
            }else {
                listener.onFail();
            }

            // onFinish follows onSuccess or onFail, and the stamp is written back afterwards on
            // both paths; after a failure it is the unchanged value read above.
            listener.onFinish();

            // 가장 최신의 업데이트 일자로 데이터 동기화 완료
            CommonUtil.setReaderString(context, "dotIdLastUpdateDate", lastUpdateDt);

        } catch (Exception e) {
            Log.e("ScannerApiBO", e.toString());

            // dotDataUpdate catches its own exceptions and returns false, so this catch sees
            // errors from reading the stamp, the updtDt cast, the listener calls or saving the
            // stamp; onFinish still fires.
            listener.onFinish();
        }
    }

    /**
     * HTTP API를 호출한다.
     * @return API 호출 결과, 실패 시 null
     */
    public ApiResult getApiCall(String strUrl, HashMap<String, Object> param ) {
        ApiResult apiResult = null;
        try {

            // Returns null without a request when the activity reports offline; otherwise the
            // request is started and joined at once, so the calling thread waits for it to end.
            if ( !CommonUtil.isOnline(activity) ) return null;

            SendRequest api = new SendRequest(strUrl,param);
            api.start();

            try {
                api.join();
            } catch(Exception e) {
                Log.e("ScannerApiBO", e.toString());
                // An exception from join, such as an interruption, discards the request's result
                // and returns null.
                return null;
            }

            if ( api.getResult() == null ) return null;

            apiResult = new ApiResult(api.getResult());
        } catch (Exception e) {
            // Any other exception, for example from SendRequest or the ApiResult constructor, is
            // logged and apiResult stays null.
            Log.e("ScannerApiBO", e.toString());
        }

        return apiResult;
    }

    /**
     * HTTP API를 호출한다.
     */
    public ApiResult getApiCall(String strUrl, HashMap<String, Object> param, HashMap<String, String> requestProperty ) {
        // Same flow as the two-argument overload, but the online check uses the context field and
        // there is no outer try, so exceptions outside join reach the caller; requestProperty goes
        // to SendRequest along with the parameters.
        if ( !CommonUtil.isOnline(context) ) return null;

        SendRequest api = new SendRequest(strUrl, param, requestProperty);
        api.start();

        try {
            api.join();
        } catch(Exception e) {
            Log.e("ScannerApiBO", e.toString());
            return null;
        }

        if ( api.getResult() == null ) return null;

        return new ApiResult(api.getResult());
    }

    /**
     * SQLite Database Data Load
     * @param tableName DATA LOAD 대상 테이블명
     */
    public List<ResultMap> loadData(String tableName, Map<String,String> content) {
        // Callers in this class treat a null return as no matching row.
        ScannerManagerDAO scannerManagerDAO = new ScannerManagerDAO(context);
        return scannerManagerDAO.loadData(tableName, content);
    }

    /**
     * Scanner SDK DB에 저장된 DOT DATA를 조회한다.
     * @param dotSeq DOT DATA 고유번호
     */
    public ResultMap loadDotInfoByDotSeq(int dotSeq) {

        try {
            HashMap<String,String> contents = new HashMap<String, String>();
            // dotSeq is matched as text, the form convertToStringMap produces when dotDataUpdate
            // writes it.
            contents.put("dotSeq",String.valueOf(dotSeq));

            List<ResultMap> resultList = loadData("DOT_INFO", contents);

            // A non-null but empty list makes get(0) throw, which the catch turns into null; child
            // rows go under metadataLang and offlineFileInfo, the keys dotDataUpdate reads its
            // child lists from.
            if ( resultList != null ) {
                List<ResultMap> metadata = loadData("DOT_METADATA", contents);
                resultList.get(0).convertPut("metadataLang", metadata);

                List<ResultMap> offlineInfo = loadData("DOT_OFFLINE_INFO", contents);
                resultList.get(0).convertPut("offlineFileInfo", offlineInfo);

                return resultList.get(0);
            }
        } catch (Exception e) {
            Log.e("ScannerApiBO", e.toString());
        }

        return null;
    }

    /**
     * Scanner SDK DB 내 OFFLINE 인식 파일 정보를 조회한다.
     * @param dotId DOT 개인인식 ID
     */
    public ResultMap loadDotOfflineInfo(String dotId) {

        try {
            HashMap<String,String> contents = new HashMap<String, String>();
            contents.put("dotId",dotId);

            List<ResultMap> resultList = loadData("DOT_INFO", contents);

            // The DOT_INFO row is found by dotId, but the child tables are queried by that row's
            // dotSeq, since dotDataUpdate keys child rows by dotSeq.
            if ( resultList != null ) {
                // A fresh map drops the dotId condition, so both child queries filter on dotSeq
                // alone.
                contents = new HashMap<String, String>();
                contents.put("dotSeq",String.valueOf(resultList.get(0).getInt("dotSeq")));

                List<ResultMap> metadata = loadData("DOT_METADATA", contents);
                resultList.get(0).convertPut("metadataLang", metadata);

                List<ResultMap> offlineInfo = loadData("DOT_OFFLINE_INFO", contents);
                resultList.get(0).convertPut("offlineFileInfo", offlineInfo);

                return resultList.get(0);
            }
        } catch (Exception e) {
            Log.e("ScannerApiBO", e.toString());
        }

        return null;
    }

    /**
     * SQLite Database Update
     * @param tableName 타겟 테이블명
     * @param setContent 업데이트 대상 언어코드, VALUE
     * @param whereContent 업데이트 대상 검색 조건
     */
    public boolean update(String tableName, HashMap<String, String> setContent, HashMap<String, String> whereContent) {

        ScannerManagerDAO scannerManagerDAO = new ScannerManagerDAO(context);
        return scannerManagerDAO.update(tableName, setContent, whereContent);
    }
}
