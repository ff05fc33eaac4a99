/*
 * Describes one chat or gift message in a live room as plain strings: avatar, text, gift and its
 * coin cost, plus the sender's id and name. Content comes through the four-argument constructor or
 * setters, and sender fields only through setters.
 */
package com.obnovan.danmeng.bean;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so the computed id changes whenever the class
 * shape changes.
 */
public class RoomMessage implements Serializable {
    private String icon;
    private String msg;

    /**
     * Nothing here ties gift to bi; each is set on its own, so a caller changing one must set the
     * other too.
     */
    private String gift;
    /**
     * 用户ID
     */
    private String userid;
    /**
     * 所需云币
     */
    private String bi;
    /**
     * 用户名
     */
    private String name;
    /**
     * Leaves every field null; callers fill them through the setters.
     */
    public RoomMessage() {}
    /**
     * This constructor leaves userid and name null. bi is held as a string, not a number.
     */
    public RoomMessage(String icon, String msg, String gift, String bi) {
        this.icon = icon;
        this.msg = msg;
        this.gift = gift;
        this.bi = bi;
    }
    /**
     * Stores the text as given without parsing, so a non-numeric value is kept unchanged and only
     * fails where a reader converts it.
     */
    public void setBi(String bi) {
        this.bi = bi;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setGift(String gift) {
        this.gift = gift;
    }

    public String getUserid() {
        return userid;
    }

    public String getBi() {
        return bi;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getMsg() {
        return msg;
    }

    public String getGift() {
        return gift;
    }
}
