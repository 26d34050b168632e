// Stand-in for Google Play's in-app billing helper, written for this app: thrown by a billing
// call that failed, carrying its IabResult.
package com.android.vending.billing.google;

public class IabException extends Exception {

    private static final long serialVersionUID = 1L;

    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return mResult;
    }
}
