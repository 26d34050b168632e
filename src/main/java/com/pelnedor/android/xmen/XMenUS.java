package com.pelnedor.android.xmen;

/**
 * The X-Men Application launched in the US target.
 */
public class XMenUS extends XMen
{
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after the base class has loaded GameProperties.
        MarketingTracker.initialize(this);        
    }
    
    @Override
    public IMarketingTracker getMarketingTracker() {
        return MarketingTracker.getInstance();
    }
}
