/*
 * Callbacks the SDK user implements to follow a door operation: scanning, a usable key found,
 * completion or failure tagged with an int action code (MDAction defines such codes), surprises
 * shown after a door opens, and disconnection. The two onError overloads differ only in whether
 * the related key is passed.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.List;

/**
 * 行为通知接口
 * 在SDK中，需要使用者来实现该接口
 *
 */
public interface MDActionListener {
    /**
     * 正在扫描门禁设备时执行
     */
    void scaningDevices();

    /**
     * 发现可用钥匙时执行
     *
     * @param potentialKey
     */
    void findAvaliableKey(MDVirtualKey potentialKey);

    /**
     * 操作完成后执行
     *
     * @param action
     * @param macKey
     */
    void onComplete(int action, MDVirtualKey macKey);

    /**
     * 错误执行
     *
     * @param action
     * @param errorCode
     */
    void onError(int action, int errorCode);

    /**
     * 错误执行
     *
     * @param action
     * @param errorCode
     * @param macKey
     */
    void onError(int action, int errorCode, MDVirtualKey macKey);

    /**
     * 开门成功后，弹出提示
     *
     * @param bigSurprises
     */
    void onOpendoorGetSurpirsed(List<BigSurprise> bigSurprises);

    void onDisconnect();
}
