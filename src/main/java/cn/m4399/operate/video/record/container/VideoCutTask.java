/*
 * Runnable that saveVideo schedules to keep only the tail of a long recording. It hands source,
 * start offset, length and destination to VideoEditLauncher, and a VideoCutCallback finishes the
 * job with the same values.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.VideoEditLauncher;

class VideoCutTask implements Runnable {

    final RecordContainer container;
    // 需要编辑的源文件
    final String src;
    // 编辑的开始时刻
    final long start;
    // 编辑的时间长度
    final long selected;
    // 编辑后的文件
    final String dest;

    VideoCutTask(RecordContainer container, String src, long start, long selected, String dest) {
        this.container = container;
        this.src = src;
        this.start = start;
        this.selected = selected;
        this.dest = dest;
    }

    @Override
    public void run() {
        VideoEditLauncher.cutVideo(src, start, selected, dest, new VideoCutCallback(this));
    }
}
