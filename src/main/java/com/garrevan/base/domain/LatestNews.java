/*
 * Represents one news item, filled in full by its constructor with title, upload time, url, id,
 * flag, resource name and order number. Sorting goes by upload time, newest first, while equality
 * depends only on id.
 */
package com.garrevan.base.domain;

public class LatestNews implements Comparable<LatestNews> {
    /**
     * 所属品牌
     */
    private String flag;
    /**
     * 作用等于itemID
     */
    private String id;
    /**
     * 排列的顺序
     */
    private int orderNo;
    /**
     * 随机生成的文件名
     */
    private String resource;
    private String title;
    private String upLoadtime;
    private String url;

    public LatestNews(String title, String time, String url, String id, String flag, String resource, int orderNo) {
        this.title = title;
        this.upLoadtime = time;
        this.url = url;
        this.id = id;
        this.flag = flag;
        this.resource = resource;
        this.orderNo = orderNo;
    }

    /**
     * Parses both upload times as longs, so a null or non-numeric time throws
     * NumberFormatException. A larger time sorts earlier (200 comes before 100), giving descending
     * order. orderNo plays no part.
     */
    @Override
    public int compareTo(LatestNews another) {
        long mine = Long.parseLong(upLoadtime);
        long his = Long.parseLong(another.getTime());
        if (mine > his) {
            return -1;
        } else if (mine < his) {
            return 1;
        } else {
            return 0;
        }

    }

    /**
     * Casts without a type check, so an argument of another type throws ClassCastException, and a
     * null id here throws NullPointerException. Two items with the same id are equal even when
     * their titles or times differ.
     */
    @Override
    public boolean equals(Object o) {
        LatestNews news = (LatestNews) o;
        // id 相同即视为同一条新闻
        if (this.id.equals(news.getId())) {
            return true;
        } else
            return false;
    }

    public String getFlag() {
        return flag;
    }

    public String getId() {
        return id;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public String getResource() {
        return resource;
    }

    public String getTime() {
        return upLoadtime;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setTime(String time) {
        this.upLoadtime = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
