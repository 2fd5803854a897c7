package com.rensazo.redub;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts an MP4 clip to a time span without re-encoding. The start is moved back to the video
 * sync sample at or before it, so the copy begins with a key frame; audio is kept.
 */
public class ClipTrimmer {

	private FileDataSourceImpl mSource;

	/**
	 * Writes the span of the clip at path to a new file in the disk cache
	 * @return path of the trimmed copy, which stays after cleanup()
	 */
	public String getTrimmedFile(String path, double startSeconds, double endSeconds) throws Exception {
		return trim(path, startSeconds, endSeconds, new File(RedubApp.getDiskCacheDir()));
	}

	/** Same as getTrimmedFile, writing into dir */
	String trim(String path, double start, double end, File dir) throws Exception {
		if (end <= start)
			throw new IllegalArgumentException("Empty span " + start + ".." + end);

		mSource = new FileDataSourceImpl(path);
		Movie movie = MovieCreator.build(mSource);

		// snap the start to the video sync sample at or before it
		for (Track track : movie.getTracks()) {
			long[] sync = track.getSyncSamples();
			if ("vide".equals(track.getHandler()) && sync != null && sync.length > 0) {
				double[] times = sampleTimes(track);
				double snapped = 0;
				for (long s : sync)
					if (s <= times.length && times[(int) s - 1] <= start)
						snapped = times[(int) s - 1];
				start = snapped;
				break;
			}
		}

		// every track from its last sample starting at or before start up to end
		List<Track> tracks = new ArrayList<Track>();
		for (Track track : movie.getTracks()) {
			double[] times = sampleTimes(track);
			int from = 0, to = times.length;
			for (int i = 0; i < times.length; i++) {
				if (times[i] <= start)
					from = i;
				if (times[i] >= end) {
					to = i;
					break;
				}
			}
			if (from < to)
				tracks.add(new CroppedTrack(track, from, to));
		}
		if (tracks.isEmpty())
			throw new IOException("Nothing to trim in " + path);
		movie.setTracks(tracks);

		// the default BetterFragmenter writes no chunks for a track of one key frame and up to 1 s
		DefaultMp4Builder builder = new DefaultMp4Builder();
		builder.setFragmenter(new DefaultFragmenterImpl(2));

		File out = File.createTempFile("trim_", ".mp4", dir);
		FileOutputStream fos = new FileOutputStream(out);
		try {
			builder.build(movie).writeContainer(fos.getChannel());
		} catch (Exception e) {
			fos.close();
			out.delete();
			throw e;
		}
		fos.close();
		return out.getPath();
	}

	/** Start time in seconds of each sample */
	private static double[] sampleTimes(Track track) {
		long[] durations = track.getSampleDurations();
		double scale = track.getTrackMetaData().getTimescale();
		double[] times = new double[durations.length];
		long ticks = 0;
		for (int i = 0; i < durations.length; i++) {
			times[i] = ticks / scale;
			ticks += durations[i];
		}
		return times;
	}

	/** Closes the source clip; the trimmed file is kept */
	public void cleanup() {
		try {
			if (mSource != null)
				mSource.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mSource = null;
	}
}
