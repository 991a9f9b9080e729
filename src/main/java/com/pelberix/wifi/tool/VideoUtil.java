package com.pelberix.wifi.tool;

import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.demuxer.PCMMP4DemuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * MP4 拼接
 */
public class VideoUtil {

    /**
     * Joins MP4 files, in list order, into one MP4 without re-encoding. The video and sound tracks
     * of the first file make the output's tracks (they keep its codec setup); the n-th video or
     * sound track of each later file is appended to the n-th output track of that kind, its times
     * shifted to follow what came before. Samples are copied as stored (the raw demuxer does not
     * convert them). The files are expected to come from the same encoder.
     */
    public static void appendVideo(List<String> mp4s, String out) throws IOException {
        SeekableByteChannel output = NIOUtils.writableChannel(new File(out));
        try {
            MP4Muxer muxer = MP4Muxer.createMP4Muxer(output, Brand.MP4);
            List<MuxerTrack> outTracks = null;
            long[] nextPts = null;
            for (String mp4 : mp4s) {
                SeekableByteChannel input = NIOUtils.readableChannel(new File(mp4));
                try {
                    List<AbstractMP4DemuxerTrack> tracks = mediaTracks(MP4Demuxer.createRawMP4Demuxer(input));
                    if (outTracks == null) {
                        outTracks = new ArrayList<MuxerTrack>();
                        for (AbstractMP4DemuxerTrack track : tracks) {
                            outTracks.add(newOutTrack(muxer, track));
                        }
                        nextPts = new long[tracks.size()];
                    }
                    for (int i = 0; i < tracks.size() && i < outTracks.size(); i++) {
                        nextPts[i] = copyTrack(tracks.get(i), outTracks.get(i), nextPts[i]);
                    }
                } finally {
                    NIOUtils.closeQuietly(input);
                }
            }
            muxer.finish();
        } finally {
            NIOUtils.closeQuietly(output);
        }
    }

    /** Video tracks first, then sound tracks, each in file order. */
    private static List<AbstractMP4DemuxerTrack> mediaTracks(MP4Demuxer demuxer) {
        List<AbstractMP4DemuxerTrack> tracks = new ArrayList<AbstractMP4DemuxerTrack>();
        for (MP4TrackType type : new MP4TrackType[]{MP4TrackType.VIDEO, MP4TrackType.SOUND}) {
            for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                if (track.getType() == type) {
                    tracks.add(track);
                }
            }
        }
        return tracks;
    }

    private static MuxerTrack newOutTrack(MP4Muxer muxer, AbstractMP4DemuxerTrack track) {
        if (track instanceof PCMMP4DemuxerTrack) {
            AudioCodecMeta meta = track.getMeta().getAudioCodecMeta();
            return muxer.addPCMAudioTrack(meta.getFormat());
        }
        MP4MuxerTrack outTrack = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), track.getType()));
        outTrack.addSampleEntry(track.getSampleEntries()[0]);
        return outTrack;
    }

    /**
     * Appends every frame of track to outTrack, starting at ptsOffset (in the track's timescale).
     *
     * @return the time just after the last frame, where the next file's frames start
     */
    private static long copyTrack(AbstractMP4DemuxerTrack track, MuxerTrack outTrack, long ptsOffset)
            throws IOException {
        long end = ptsOffset;
        Packet packet;
        while ((packet = track.nextFrame()) != null) {
            packet.setPts(packet.getPts() + ptsOffset);
            outTrack.addFrame(packet);
            end = Math.max(end, packet.getPts() + packet.getDuration());
        }
        return end;
    }
}
