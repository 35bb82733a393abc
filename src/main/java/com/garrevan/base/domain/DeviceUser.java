/*
 * Holds one device's binding data (its id, model id, model name, key and two pin codes) as a plain
 * bean filled through setters. From it the class derives a LAN pin out of the pin and a folder
 * name out of the model id.
 */
package com.garrevan.base.domain;

public class DeviceUser {
    private String id; // 设备的id
    private String modelId;
    private String pin; // 与设备绑定的pin码
    private String modelPin;// 设备类型绑定的pin码
    private String model;
    private String key;

    /**
     * The folder name is the model id itself, so this and getModelId return the same value.
     */
    public String getFolderName() {
        return modelId;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * Takes the pin from index 16 to its end and writes that part twice. For a 32-character pin
     * the result is its last 16 characters repeated, 32 in all. A pin shorter than 16 characters
     * throws StringIndexOutOfBoundsException.
     */
    public String getLanPin() {

        if (pin == null) {
            return null;
        }

        String result = pin.substring(16);
        return result + result;
    }

    public String getModel() {
        return model;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelPin() {
        return modelPin;
    }

    public String getPin() {
        return pin;
    }

    /**
     * Only id and pin are checked; model, key and modelPin may still be null.
     */
    public boolean isValid() {
        return id != null && pin != null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setModelPin(String modelPin) {
        this.modelPin = modelPin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
