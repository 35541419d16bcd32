/*
 * Kinds of link combination that ServiceStateUtils maps from its cable, Wi-Fi and soft AP bit
 * mask.
 */
package com.zennolia.service;

public enum NetworkType {
    UNKNOW, ONLY_CABLE, ONLY_WIFI, ONLY_SOFTAP, CABLE_AND_WIFI,
    CABLE_AND_SOFTAP;
}
