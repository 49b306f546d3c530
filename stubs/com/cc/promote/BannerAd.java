// Stand-in for the com.cc.promote ad SDK's banner (an ad service, not rebuilt here): a banner
// that ScanActivity releases; no ad is ever loaded into it.
package com.cc.promote;

public interface BannerAd
{
    void destroy();
}
