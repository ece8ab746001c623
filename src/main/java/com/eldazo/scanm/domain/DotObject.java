/*
 * Mutable holder for one recognised dot, with a getter and setter for each field and no logic
 * besides storing values. Many field names match columns of DOT_INFO and DOT_SCAN_HISTORY, such as
 * title, description, content and action type, file URI, display orientation and the Y/N flags.
 * The Y/N flags are kept as strings, like the TEXT columns, and not as booleans, so callers
 * compare them as text.
 */
package com.eldazo.scanm.domain;

public class DotObject {
    private String recogType;
    private String dotTitle;
    private String dotSubTitle;
    private String dotDesc;
    private String serviceTarget;
    private String readYn;
    private String contentType;
    private String actionType;
    private String fileConnectUri;
    private String displayOrientation;
    private String odroidSignalYn;
    /**
     * Unlike most fields here, this one has no column of matching name in the tables defined in
     * the handler.
     */
    private String qrString;
    private String usePasswdYn;
    private String projectNm;

    private String sampleImgPath;

    /**
     * Starts as an empty string, so getDotId returns non-null until setDotId is called; passing
     * null to the setter removes that guarantee.
     */
    private String dotId = "";
    /**
     * Starts at -1 rather than 0, so a caller can tell an object whose sequence was never set, as
     * long as real sequence numbers are not -1.
     */
    private int dotSeq = -1;

    public String getActionType() {
        return this.actionType;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getDisplayOrientation() {
        return this.displayOrientation;
    }

    public String getDotDesc() {
        return this.dotDesc;
    }

    public String getDotId() {
        return this.dotId;
    }

    public int getDotSeq() {
        return this.dotSeq;
    }

    public String getDotSubTitle() {
        return this.dotSubTitle;
    }

    public String getDotTitle() {
        return this.dotTitle;
    }

    public String getFileConnectUri() {
        return this.fileConnectUri;
    }

    public String getOdroidSignalYn() {
        return this.odroidSignalYn;
    }

    public String getProjectNm() {
        return this.projectNm;
    }

    public String getQrString() {
        return this.qrString;
    }

    public String getReadYn() {
        return this.readYn;
    }

    public String getRecogType() {
        return this.recogType;
    }

    public String getSampleImgPath() {
        return this.sampleImgPath;
    }

    public String getServiceTarget() {
        return this.serviceTarget;
    }

    public String getUsePasswdYn() {
        return this.usePasswdYn;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDisplayOrientation(String displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public void setDotDesc(String dotDesc) {
        this.dotDesc = dotDesc;
    }

    public void setDotId(String dotId) {
        this.dotId = dotId;
    }

    public void setDotSeq(int dotSeq) {
        this.dotSeq = dotSeq;
    }

    public void setDotSubTitle(String dotSubTitle) {
        this.dotSubTitle = dotSubTitle;
    }

    public void setDotTitle(String dotTitle) {
        this.dotTitle = dotTitle;
    }

    public void setFileConnectUri(String fileConnectUri) {
        this.fileConnectUri = fileConnectUri;
    }

    public void setOdroidSignalYn(String odroidSignalYn) {
        this.odroidSignalYn = odroidSignalYn;
    }

    public void setProjectNm(String projectNm) {
        this.projectNm = projectNm;
    }

    public void setQrString(String qrString) {
        this.qrString = qrString;
    }

    public void setReadYn(String readYn) {
        this.readYn = readYn;
    }

    public void setRecogType(String recogType) {
        this.recogType = recogType;
    }

    public void setSampleImgPath(String sampleImgPath) {
        this.sampleImgPath = sampleImgPath;
    }

    public void setServiceTarget(String serviceTarget) {
        this.serviceTarget = serviceTarget;
    }

    public void setUsePasswdYn(String usePasswdYn) {
        this.usePasswdYn = usePasswdYn;
    }
}
