/*
 * Supplies an OnListResult that ignores every result, for login calls that pass no negotiation
 * callback.
 */
package cn.m4399.operate.account.login;

import cn.m4399.operate.OnListResult;
import cn.m4399.operate.PreLoginInfo;

import java.util.List;

/**
 * Default negotiation callback that does nothing.
 */
class NoopNegotiationCallback implements OnListResult {
  @Override
  public void onResult(String code, List<PreLoginInfo> serviceRequirements) {}
}
