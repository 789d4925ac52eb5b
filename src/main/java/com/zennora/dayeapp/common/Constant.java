/*
 * Holds one shared string constant for the lower-level robot version.
 */
package com.zennora.dayeapp.common;

public class Constant {
    public static final String ROBOT_VERSION_TWO = "thing.robot.version.two";//下位机版本号
}
