/*
 * Keeps four ad plugin lists (splash, interstitial, reward, full screen), each with its own
 * current index. The constructor fills the lists through PluginUtils, then orders them from a JSON
 * ad order fetched from ad_order_url or taken from the SPUtils cache. load resets an ad type's
 * index to 0 and walks the list, moving the index forward after each failed load until one
 * succeeds or the last plugin fails. show, onClose, offClose and destroy then act on the plugin at
 * that index, so they depend on where the last load stopped.
 */
package com.pi.plugin_manager;

import android.text.TextUtils;

import com.pi.jsvm.IApiContext;
import com.pi.other.PiLog;
import com.pi.plugin.interfaces.IAdPlugin;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.plugin_manager.utils.PluginUtils;
import com.pi.util.AppUtil;
import com.pi.util.LogUtils;
import com.pi.util.OkHttpUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.util.SPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

    //    开屏广告插件
    private List<IAdPlugin> mAdSplashPlugins = new ArrayList<>();
    //    插屏广告插件
    private List<IAdPlugin> mAdInterstitialPlugins = new ArrayList<>();
    //     激励广告插件
    private List<IAdPlugin> mAdRewardPlugins = new ArrayList<>();

    private List<IAdPlugin> mAdFullScreenPlugins = new ArrayList<>();

    private final IApiContext mApiContext;

    /**
     * Each index points into the list of the same ad type. It starts at 0, is reset by load, is
     * advanced by failed loads, and is read by getIAdPlugin.
     */
    private int mSplashCurrentIndex;
    private int mInterstitialCurrentIndex;
    private int mRewardCurrentIndex;
    private int mFullScreenCurrentIndex;

    /**
     * Plugins are added before initAdOrder because sortAd only re-prioritises plugins already in
     * the lists. When a URL is configured, the reordering happens later, in the HTTP callback.
     */
    public AdManager(IApiContext apiContext) {
        mApiContext = apiContext;
        init();
        initAdOrder();
    }

    /**
     * 添加插件
     */
    private void autoAddPlugins() {
        PluginUtils.addSplashPlugins(mAdSplashPlugins, mApiContext.getActivity());
        PluginUtils.addInterstitialPlugins(mAdInterstitialPlugins);
        PluginUtils.addRewardPlugins(mAdRewardPlugins);
        PluginUtils.addFullScreenPlugins(mAdFullScreenPlugins);
    }

    /**
     * 根据广告类型，获取对应广告的插件
     *
     * @param adType 广告类型
     */
    private IAdPlugin getIAdPlugin(String adType) {
        // Returns the plugin at the type's current index. It returns null for an unknown type, or
        // when the index is not below the list size, for example on an empty list.
        switch (adType) {
            case SdkPlatform.FUNCTION_AD_SPLASH:
                if (mAdSplashPlugins.size() > mSplashCurrentIndex) {
                    return mAdSplashPlugins.get(mSplashCurrentIndex);
                }
                break;
            case SdkPlatform.FUNCTION_AD_INTERSTITIAL:
                if (mAdInterstitialPlugins.size() > mInterstitialCurrentIndex) {
                    return mAdInterstitialPlugins.get(mInterstitialCurrentIndex);
                }
                break;
            case SdkPlatform.FUNCTION_AD_REWARD:
                if (mAdRewardPlugins.size() > mRewardCurrentIndex) {
                    return mAdRewardPlugins.get(mRewardCurrentIndex);
                }
                break;
            case SdkPlatform.FUNCTION_AD_FULLSCREEN:
                if (mAdFullScreenPlugins.size() > mFullScreenCurrentIndex) {
                    return mAdFullScreenPlugins.get(mFullScreenCurrentIndex);
                }
                break;
            default:
                break;
        }

        LogUtils.w(adType + " get AD plugin err: IndexOutOfBounds.");
        return null;
    }

    /**
     * A failure while adding plugins is only logged. The lists keep whatever was added before the
     * exception, and the constructor still goes on to initAdOrder.
     */
    private void init() {
        try {
            autoAddPlugins();
        } catch (Exception e) {
            String msg = "AdManager init failed: " + e.getMessage();
            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    private void initAdOrder() {
        final String adOrderUrl = AppUtil.getConfig("ad_order_url");

        if (TextUtils.isEmpty(adOrderUrl)) {

            LogUtils.w("The URL to get the AD order is not configured.");

            // 若获取不到广告顺序，则尝试使用缓存
            String adOrderJsonArray = SPUtils.getParam("adOrderJsonArray", null);

            if (null != adOrderJsonArray) {
                sortAd(adOrderJsonArray);
            }
        } else {
            // 在线获取广告顺序
            OkHttpUtils.getInstance().getForString(adOrderUrl, new OkHttpUtils.HttpCallback() {
                @Override
                public void onFail(Exception e) {
                    LogUtils.d("Failed to get AD order online");
                    // 若获取不到在线广告顺序，则尝试使用缓存
                    String adOrderJsonArray = SPUtils.getParam("adOrderJsonArray", null);
                    sortAd(adOrderJsonArray);
                }

                @Override
                public void onSuccess(String s) {
                    LogUtils.d("Success to get AD order online, adOrderUrl: " + adOrderUrl,
                            "AD order json: " + s);
                    sortAd(s);
                }
            });
        }
    }

    /**
     * 日志打印
     *
     * @param msg 自定义内容
     */
    private void log(String msg, List<IAdPlugin> plugins) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(msg);

        for (IAdPlugin plugin : plugins) {
            stringBuilder.append(plugin.getName()).append(" => ");
        }

        LogUtils.i(stringBuilder.toString());
    }

    /**
     * Works from the stored index for the type, not from a parameter, and re-enters itself from
     * the load callback. Example: list [A, B, C] after load set the index to 0. A fails, so the
     * index becomes 1 and B is tried. B succeeds, so cb gets B's result and the index stays 1 for
     * later show calls. If all three fail, C's failure is what cb receives and the index stays at
     * 2.
     */
    private void loopLoad(final PiCallback<Object> cb, final String adType) {
        LogUtils.d("cb==" + cb + "adtype== " + adType + " TYPE_SPLASH=" + SdkPlatform.FUNCTION_AD_SPLASH);
        List<IAdPlugin> adPlugins = null;
        int currentIndex = 0;
        switch (adType) {
            case SdkPlatform.FUNCTION_AD_SPLASH:
                LogUtils.d("TYPE_SPLASH=", adType);
                adPlugins = mAdSplashPlugins;
                currentIndex = mSplashCurrentIndex;
                break;
            case SdkPlatform.FUNCTION_AD_REWARD:
                LogUtils.d("TYPE_REWARD=", adType);
                LogUtils.d("adPlugins==", mAdRewardPlugins);
                adPlugins = mAdRewardPlugins;
                currentIndex = mRewardCurrentIndex;
                break;
            case SdkPlatform.FUNCTION_AD_INTERSTITIAL:
                LogUtils.d("TYPE_INTERSTITIAL=", adType);
                adPlugins = mAdInterstitialPlugins;
                currentIndex = mInterstitialCurrentIndex;
                break;
            case SdkPlatform.FUNCTION_AD_FULLSCREEN:
                LogUtils.d("TYPE_FULLSCREEN=", adType);
                adPlugins = mAdFullScreenPlugins;
                currentIndex = mFullScreenCurrentIndex;
                break;
            default:
                break;
        }
        // An unknown ad type leaves adPlugins null, so it lands here with code 2, just like an
        // empty list.
        if (null == adPlugins || adPlugins.size() <= 0) {
            if (null != cb) {
                cb.on(new PiResult<>(2, "AD plugin is null."));
            }

            return;
        }
        LogUtils.d("adPlugins = ", adPlugins);
        int size = adPlugins.size();

        // Guards against an index beyond the list, since nothing else here bounds it before get.
        if (currentIndex >= size) {
            if (null != cb) {
                cb.on(new PiResult<>(2, "AD IndexOutOfBounds Err."));
            }

            return;
        }

        final IAdPlugin adPlugin = adPlugins.get(currentIndex);
        // Computed from the list size when this load starts, and used in the callback to stop
        // advancing at the final plugin.
        final boolean isLastPlugin = (currentIndex == size - 1);

        adPlugin.load(new PiCallback<Object>() {
            @Override
            public void on(PiResult<Object> result) {
                LogUtils.d(adPlugin.getName() + " ==> " + adType + " ==> load(): " +
                        ((null != result && result.code != 0 ? "Failed:" + result.msg : "Success")));

                // 加载失败且不是最后一个插件时，尝试下一个插件
                if (null != result && result.code != 0 && !isLastPlugin) {
                    switch (adType) {
                        case SdkPlatform.FUNCTION_AD_SPLASH:
                            mSplashCurrentIndex++;
                            break;
                        case SdkPlatform.FUNCTION_AD_INTERSTITIAL:
                            mInterstitialCurrentIndex++;
                            break;
                        case SdkPlatform.FUNCTION_AD_REWARD:
                            mRewardCurrentIndex++;
                            break;
                        case SdkPlatform.FUNCTION_AD_FULLSCREEN:
                            mFullScreenCurrentIndex++;
                            break;
                        default:
                            break;
                    }

                    loopLoad(cb, adType);
                } else {
                    if (null != cb) {
                        cb.on(result);
                    }
                }
            }
        });
    }

    /**
     * 广告排序
     */
    private void sortAd(String adOrderJsonArray) {
        try {
            JSONArray jsonArray = new JSONArray(adOrderJsonArray);//广告顺序数组解析

            int count = jsonArray.length();

            for (int i = 0; i < count; i++) {//遍历广告顺序数组
                JSONObject adOrder = jsonArray.getJSONObject(i);
                String adType = adOrder.getString("adType");//广告的类型（key）
                JSONArray ads = adOrder.getJSONArray("ads");//广告顺序的子项集合
                int adsSize = ads.length();
                for (int j = 0; j < adsSize; j++) {//遍历子项集合
                    String adName = ads.getString(j);
                    int adValue = j;
                    List<IAdPlugin> adPlugins = null;
                    switch (adType) {
                        case SdkPlatform.FUNCTION_AD_SPLASH:
                            adPlugins = mAdSplashPlugins;
                            break;
                        case SdkPlatform.FUNCTION_AD_INTERSTITIAL:
                            adPlugins = mAdInterstitialPlugins;
                            break;
                        case SdkPlatform.FUNCTION_AD_REWARD:
                            adPlugins = mAdRewardPlugins;
                            break;
                        case SdkPlatform.FUNCTION_AD_FULLSCREEN:
                            adPlugins = mAdFullScreenPlugins;
                            break;
                        default:
                            break;
                    }
                    if (null != adPlugins) {
                        //编历该类广告的所有插件，和顺序对应为同一项则重新设置优先级
                        for (IAdPlugin adPlugin : adPlugins) {
                            if (TextUtils.equals(adName, adPlugin.getName())) {
                                adPlugin.setPriority(adValue);//设置优先级为顺序数组的下标
                            }
                        }
                    } else LogUtils.i("AD sorting error: the key names of adTypes unknown");
                }
            }

            //利用优先级重新排序
            Comparator<IAdPlugin> comparator = new Comparator<IAdPlugin>() {
                @Override
                public int compare(IAdPlugin o1, IAdPlugin o2) {
                    // Sorts ascending, so the plugin with priority 0 comes first and is tried
                    // first by loopLoad. Collections.sort is stable, so equal priorities keep
                    // their current relative order.
                    return o1.getPriority() - o2.getPriority();
                }
            };
            Collections.sort(mAdSplashPlugins, comparator);
            Collections.sort(mAdInterstitialPlugins, comparator);
            Collections.sort(mAdRewardPlugins, comparator);
            Collections.sort(mAdFullScreenPlugins, comparator);

            // 存入sp中
            SPUtils.setParam("adOrderJsonArray", adOrderJsonArray);
        } catch (Exception e) {
            LogUtils.w("AD sorting error: " + e.getMessage());
            e.printStackTrace();
        }


        // These run even after a parse failure, showing the order that is in effect.
        log("AD-Splash sort: ", mAdSplashPlugins);
        log("AD-Interstitial sort: ", mAdInterstitialPlugins);
        log("AD-Reward sort: ", mAdRewardPlugins);
        log("AD-FullScreen sort: ", mAdFullScreenPlugins);
    }

    /**
     * Destroys only the plugin at the current index, i.e. the one the last load stopped at.
     * Nothing happens if there is none.
     */
    public void destroy(String adType) {
        try {
            IAdPlugin adPlugin = getIAdPlugin(adType);

            if (null != adPlugin) {
                adPlugin.destroy();
            }
        } catch (Exception e) {
            String msg = adType + " AD destroy err: " + e.getMessage();

            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    /**
     * Resetting the index makes every load start again from the highest-priority plugin, rather
     * than from the one the previous load ended on.
     */
    public void load(PiCallback<Object> cb, String adType) {
        try {
            LogUtils.d("load cb == " + cb);
            LogUtils.d("adtype == ", adType);
            switch (adType) {
                case SdkPlatform.FUNCTION_AD_SPLASH:
                    mSplashCurrentIndex = 0;
                    break;
                case SdkPlatform.FUNCTION_AD_INTERSTITIAL:
                    mInterstitialCurrentIndex = 0;
                    break;
                case SdkPlatform.FUNCTION_AD_REWARD:
                    mRewardCurrentIndex = 0;
                    break;
                case SdkPlatform.FUNCTION_AD_FULLSCREEN:
                    mFullScreenCurrentIndex = 0;
                    break;
                default:
                    break;
            }

            loopLoad(cb, adType);
        } catch (Exception e) {
            cb.on(new PiResult<>(2, e.getMessage()));

            String msg = adType + " AD load err: " + e.getMessage();

            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    /**
     * Removes the close listener from the plugin at the current index, if there is one.
     */
    public void offClose(String adType) {
        try {
            IAdPlugin adPlugin = getIAdPlugin(adType);
            if (null != adPlugin) {
                adPlugin.offClose();
            }
        } catch (Exception e) {
            String msg = adType + " AD offClose listener err: " + e.getMessage();

            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    /**
     * Registers cb with the current plugin. When there is none, it reports code 2 at once instead.
     */
    public void onClose(PiCallback<Boolean> cb, String adType) {
        try {
            IAdPlugin adPlugin = getIAdPlugin(adType);

            if (null != adPlugin) {
                adPlugin.onClose(cb);
            } else {
                if (null != cb) {
                    cb.on(new PiResult<>(2, "No AD plugin"));
                }
            }
        } catch (Exception e) {
            String msg = adType + " AD onClose listener err: " + e.getMessage();

            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    /**
     * Shows the plugin at the current index, the one the last load for this type stopped at.
     * Without a prior load that is index 0, or wherever an earlier load left it.
     */
    public void show(final PiCallback<Object> cb, String adType) {
        try {
            LogUtils.d("CBCBCB", cb);
            LogUtils.d("adTypeadType", adType);
            IAdPlugin adPlugin = getIAdPlugin(adType);
            LogUtils.d("adad", adPlugin);
            if (null != adPlugin) {
                adPlugin.show(cb);
            } else {
                if (null != cb) {
                    cb.on(new PiResult<>(2, "No AD plugin"));
                }
            }
        } catch (Exception e) {
            if (null != cb) {
                cb.on(new PiResult<>(2, e.getMessage()));
            }

            String msg = adType + " AD show err, get plugin err: " + e.getMessage();

            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }
}
