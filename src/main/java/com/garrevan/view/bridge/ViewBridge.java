package com.garrevan.view.bridge;

/**
 * 为XML解析提供本地方法支持
 *
 */
public interface ViewBridge {
    /**
     * 控制设备：一个或多个dvid
     * @param devId  设备id
     * @param dvids  dvid，多个以逗号分隔
     * @param values 值，与dvid一一对应，逗号分隔
     */
    void sendMultiValue(String devId, String dvids, String values);

    /**
     * 控制设备：dvid数组与值数组
     * @param devId  设备id
     * @param keys   dvid数组
     * @param values 值数组
     */
    void sendCommand(String devId, String[] keys, String[] values);

    /**
     * 上报产品猜测结果
     * @param devId   设备id
     * @param product 产品
     * @param key     键
     * @param value   结果
     */
    void sendProductValue(String devId, String product, String key, String value);

    /**
     * 菜谱：按dvid发送菜谱指令
     * @param devId 设备id
     * @param value 菜谱内容（菜谱id或json）
     * @param dvid  动作（如 send）
     */
    void sendActsWithDvid(String devId, String value, String dvid);

    /**
     * 菜谱：执行到指定步骤
     * @param devId   设备id
     * @param express 步骤
     */
    void sendActExpress(String devId, String express);

    /**
     * 菜谱：开始
     * @param devId 设备id
     */
    void startActs(String devId);

    /**
     * 菜谱：停止
     * @param devId 设备id
     */
    void stopActs(String devId);

    /**
     * 查询设备状态
     * @param devId 设备id
     */
    void queryDevice(String devId);

    boolean isServerConnected();
}
