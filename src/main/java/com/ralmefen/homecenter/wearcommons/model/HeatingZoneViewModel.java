/*
 * Holds one heating zone's id, name, temperature, time and mode as a Serializable value with
 * read-only getters, plus a nested Mode enum listing the three modes a zone can take.
 */
package com.ralmefen.homecenter.wearcommons.model;

import java.io.Serializable;

public class HeatingZoneViewModel implements Serializable {

    int id;
    String name;
    Double temperature;
    Long time;
    Mode mode;

    public HeatingZoneViewModel(Integer id, String name, Double temperature, Long time, HeatingZoneViewModel.Mode mode) {
        // The Integer argument is unboxed into the int field, so passing null throws
        // NullPointerException; getId boxes the int again and so never returns null.
        this.id = id;
        this.name = name;
        this.temperature = temperature;
        this.time = time;
        this.mode = mode;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Long getTime() {
        return time;
    }

    public HeatingZoneViewModel.Mode getMode() {
        return mode;
    }

    @Override
    public String toString() {
        // Null name, temperature, time or mode values print as the word null rather than throwing.
        return "HeatingZoneViewModel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", temperature=" + temperature +
                ", time='" + time + '\'' +
                ", mode=" + mode +
                '}';
    }

    public static enum Mode {
        SCHEDULE,
        MANUAL,
        VACATION
    }
}
