/*
 * Computes one page of a candidate list as the slice from start to end, plus the page count and a
 * clamped page index. For example, 11 candidates, 5 rows and page 7 give 3 pages, index 2 and the
 * slice 10 to 11. Zero candidates still give one page covering 0 to 0.
 */
package com.sx.sporeaimod;

public record MindDrivePage(int start, int end, int pages, int index) {
    public static MindDrivePage of(int candidateCount, int pageIndex, int rows) {
        int count = Math.max(0, candidateCount);
        int capacity = Math.max(1, rows);
        int pages = Math.max(1, (count + capacity - 1) / capacity);
        int index = Math.max(0, Math.min(pageIndex, pages - 1));
        int start = index * capacity;
        return new MindDrivePage(start, Math.min(count, start + capacity), pages, index);
    }
}
