package com.velnetec.edu.mate.store.action;

import com.gardatia.emm.framework.flux.StoreAction;

import retrofit.CheckUpdateResult;

/**
 * 后台下发的配置（管控规则）
 */
public class CheckUpdateStore extends StoreAction<CheckUpdateResult> {
}
