/*
 * Immutable value holding one guide entry's title, start, end and description as strings, all of
 * which must be non-null at construction. The three-argument constructor fills in an empty
 * description. The copy methods build a new instance in which each null argument keeps this
 * instance's field. equals, hashCode and toString all cover the same four fields, so two programs
 * with equal text compare equal and hash alike.
 */
package com.evralio.play.channel;

import java.util.Objects;

public final class EPGProgram {
    private final String title;
    private final String start; // Horário de início
    private final String endTime; // Horário de fim
    private final String desc;

    public EPGProgram(String title, String start, String endTime, String desc) {
        // A null argument throws NullPointerException with the field's name as the message, so no
        // getter can return null.
        this.title = Objects.requireNonNull(title, "title");
        this.start = Objects.requireNonNull(start, "start");
        this.endTime = Objects.requireNonNull(endTime, "endTime");
        this.desc = Objects.requireNonNull(desc, "desc");
    }

    @SuppressWarnings("unused")
    public EPGProgram(String title, String start, String endTime) {
        this(title, start, endTime, "");
    }

    public String getTitle() {
        return title;
    }

    public String getStart() {
        return start;
    }

    public String getEndTime() {
        return endTime;
    }

    // Alias de getEndTime()
    public String getEnd() {
        return endTime;
    }

    public String getDesc() {
        return desc;
    }

    @SuppressWarnings("unused")
    public EPGProgram copy(String title, String start, String endTime, String desc) {
        return new EPGProgram(
                title != null ? title : this.title,
                start != null ? start : this.start,
                endTime != null ? endTime : this.endTime,
                desc != null ? desc : this.desc);
    }

    @SuppressWarnings("unused")
    public EPGProgram copy(String title, String start, String endTime) {
        return copy(title, start, endTime, null);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof EPGProgram))
            return false;
        EPGProgram that = (EPGProgram) other;
        return Objects.equals(title, that.title) &&
                Objects.equals(start, that.start) &&
                Objects.equals(endTime, that.endTime) &&
                Objects.equals(desc, that.desc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, start, endTime, desc);
    }

    @Override
    public String toString() {
        return "EPGProgram(" +
                "title=" + title +
                ", start=" + start +
                ", endTime=" + endTime +
                ", desc=" + desc +
                ")";
    }
}
