/*
 * Result of a thumbnail count request: a result code saying whether none, one or two lists came
 * back, plus front and rear lists of longs. The lists are set separately and stay null until set.
 */
package com.jieli.camera168.model;

import java.util.List;

public class RequestThumbNum {
    /**
     * This initializer is always overwritten by the only constructor, so the code always comes
     * from the caller.
     */
    private int result = RESULT_NONE;
    private List<Long> mFrontList;
    private List<Long> mRearList;

    /**
     * setResult does not check the code against which lists are actually set.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_ONE_LIST = 1;
    public static final int RESULT_TWO_LIST = 2;

    public RequestThumbNum(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public List<Long> getFrontList() {
        return mFrontList;
    }

    public void setFrontList(List<Long> mFrontList) {
        this.mFrontList = mFrontList;
    }

    public List<Long> getRearList() {
        return mRearList;
    }

    public void setRearList(List<Long> mRearList) {
        this.mRearList = mRearList;
    }

    @Override
    public String toString() {
        return "RequestThumbNum{" +
                "result=" + result +
                ", mFrontList=" + mFrontList +
                ", mRearList=" + mRearList +
                '}';
    }
}
