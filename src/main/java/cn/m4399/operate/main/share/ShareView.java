/*
 * The contract ShareChannel implements for the share sheet: filling the channel grids, loading the
 * share picture and reporting the result, wiring item clicks, showing a message and starting a
 * share to one channel.
 */
package cn.m4399.operate.main.share;

import cn.m4399.operate.ResponseCallback;

import java.util.ArrayList;

interface ShareView {
  void showChannels(ShareHelper.ShareInfo shareInfo);

  void loadPicture(ShareHelper.ShareInfo shareInfo, ResponseCallback<Void> callback);

  void bindChannelClicks(
      ShareHelper.ShareInfo shareInfo,
      ArrayList<ShareHelper.ShareChannel> picList,
      ArrayList<ShareHelper.ShareChannel> detailList);

  void showMessage(String text);

  void shareToChannel(String channel, ShareHelper.ShareInfo shareInfo);
}
