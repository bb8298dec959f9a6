/*
 * Holds a file's size as a long, its hash as text and a Date; nothing checks the values.
 */
package br.evvotec.gisagri.models;

import java.util.Date;

/**
 * Size, hash and date of a downloadable file (the "info" object of a CheckForUpdates item).
 * Setters return this so calls can be chained.
 */
public class FileInfo {

    /**
     * 0 until set. It is a long, so sizes above 2 GB fit.
     */
    private long size;
    private String hash;
    private Date date;

    public long getSize() {
        return size;
    }

    public FileInfo setSize(long size) {
        this.size = size;

        return this;
    }

    public String getHash() {
        return hash;
    }

    public FileInfo setHash(String hash) {
        this.hash = hash;

        return this;
    }

    public Date getDate() {
        return date;
    }

    public FileInfo setDate(Date date) {
        // Keeps the given Date object itself, without a copy.
        this.date = date;

        return this;
    }
}
