package com.ralmefen.homecenter.wearcommons.model;

import java.io.Serializable;

/**
 * A heating zone change set on the watch and sent to the phone; the phone answers with the zone in
 * the same shape. The field names match HeatingZoneViewModel, so either class reads the JSON.
 */
public class WearUpdatedHeatingZone implements Serializable {

    /**
     * All fields are boxed and have no initial value, so one absent from the JSON stays null
     * rather than 0.
     */
    private Integer id;
    private HeatingZoneViewModel.Mode mode;
    private Double temperature;
    private Integer time;

    /**
     * The no-argument constructor and setters let a JSON reader build the object field by field.
     */
    public WearUpdatedHeatingZone() {
    }

    public WearUpdatedHeatingZone(Integer id, HeatingZoneViewModel.Mode mode, Double temperature, Integer time) {
        this.id = id;
        this.mode = mode;
        this.temperature = temperature;
        this.time = time;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public HeatingZoneViewModel.Mode getMode() {
        return mode;
    }

    public void setMode(HeatingZoneViewModel.Mode mode) {
        this.mode = mode;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Keep the field names here in step with HeatingZoneViewModel, since both read the same
        // JSON.
        return "WearUpdatedHeatingZone{id=" + id + ", mode=" + mode + ", temperature=" + temperature + ", time=" + time + "}";
    }
}
