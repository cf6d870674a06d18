package com.velnetec.edu.mate.store.action;

import com.gardatia.emm.framework.flux.StoreAction;

/**
 * 设备已激活（已绑定家长）
 */
public class ActivationStore extends StoreAction<Object> {
}
