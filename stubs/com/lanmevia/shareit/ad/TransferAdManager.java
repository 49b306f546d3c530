// Stand-in for the transfer-list ad manager (an ad service, not rebuilt here): nothing is
// preloaded.
package com.lanmevia.shareit.ad;

public class TransferAdManager
{
    private static final TransferAdManager instance = new TransferAdManager();

    public static TransferAdManager getInstance()
    {
        return instance;
    }

    public void preload()
    {
    }
}
