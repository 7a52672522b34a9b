/*
 * Carries the result of a channel check: the list of entries that can be sent, the list that
 * cannot, and a count for each.
 */
package cn.com.talrolor.bo;

import java.util.List;

/**
 * @Description 通道能力调用结果BO
 */
public class ExecuteResult {
    /**
     * 可下发数据列表
     */
    private List<String> supportList;
    /**
     * 不可下发数据列表
     */
    private List<String> unSupportList;

    /**
     * The counts are separate ints supplied by the caller, and nothing here ties them to the list
     * sizes; with the no-argument constructor they start at 0 and both lists are null.
     */
    private int supportNum;

    private int unSupportNum;

    /**
     * Keeps the list references passed in, so later changes made through the caller's lists show
     * here too.
     */
    public ExecuteResult(List<String> supportList, List<String> unSupportList, int supportNum, int unSupportNum) {
        this.supportList = supportList;
        this.unSupportList = unSupportList;
        this.supportNum = supportNum;
        this.unSupportNum = unSupportNum;
    }

    public ExecuteResult() {

    }

    public List<String> getSupportList() {
        return supportList;
    }

    public void setSupportList(List<String> supportList) {
        this.supportList = supportList;
    }

    public List<String> getUnSupportList() {
        return unSupportList;
    }

    public void setUnSupportList(List<String> unSupportList) {
        this.unSupportList = unSupportList;
    }

    public int getSupportNum() {
        return supportNum;
    }

    public void setSupportNum(int supportNum) {
        this.supportNum = supportNum;
    }

    public int getUnSupportNum() {
        return unSupportNum;
    }

    public void setUnSupportNum(int unSupportNum) {
        this.unSupportNum = unSupportNum;
    }
}
