// Stand-in for the Amazon Appstore in-app purchasing SDK, written for this app: the period of a
// subscription receipt.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {

    private final Date mStartDate;

    public SubscriptionPeriod(Date startDate) {
        mStartDate = startDate;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    @Override
    public String toString() {
        return "SubscriptionPeriod: " + mStartDate;
    }
}
