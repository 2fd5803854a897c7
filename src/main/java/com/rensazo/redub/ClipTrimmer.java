package com.rensazo.redub;

import com.coremedia.iso.boxes.CompositionTimeToSample;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Edit;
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
	 * Writes the span of the clip at path to NAME_trim.mp4 in the disk cache
	 * @return path of the trimmed copy, which stays after cleanup()
	 */
	public String getTrimmedFile(String path, double start, double end) throws Exception {
		if (end <= start)
			throw new IllegalArgumentException("Empty span " + start + ".." + end);

		mSource = new FileDataSourceImpl(path);
		Movie movie = MovieCreator.build(mSource);

		// snap the start to the video sync sample at or before it; the copy has no edit list, so
		// that frame shows after its composition offset (lead), and the other tracks start as
		// much earlier to stay in sync
		double lead = 0;
		for (Track track : movie.getTracks()) {
			long[] sync = track.getSyncSamples();
			if ("vide".equals(track.getHandler()) && sync != null && sync.length > 0) {
				double[] times = sampleTimes(track);
				int key = 0;
				for (long s : sync)
					if (s <= times.length && times[(int) s - 1] <= start)
						key = (int) s - 1;
				start = times[key];
				lead = offsets(track)[key] / (double) track.getTrackMetaData().getTimescale();
				break;
			}
		}

		// every track from its last sample shown at or before its start up to its last one shown
		// before end
		List<Track> tracks = new ArrayList<Track>();
		for (Track track : movie.getTracks()) {
			double[] times = sampleTimes(track);
			double from = "vide".equals(track.getHandler()) ? start : start - lead;
			int first = 0, to = 0;
			for (int i = 0; i < times.length; i++) {
				if (times[i] <= from)
					first = i;
				if (times[i] < end)
					to = i + 1;
			}
			if (first < to)
				tracks.add(new CroppedTrack(track, first, to));
		}
		if (tracks.isEmpty())
			throw new IOException("Nothing to trim in " + path);
		movie.setTracks(tracks);

		// the default BetterFragmenter writes no chunks for a track of one key frame and up to 1 s
		DefaultMp4Builder builder = new DefaultMp4Builder();
		builder.setFragmenter(new DefaultFragmenterImpl(2));

		// one trimmed copy per clip, replaced by the next trim of it
		File out = new File(RedubApp.getDiskCacheDir(), MediaHelpers.removeExtension(new File(path).getName()) + "_trim.mp4");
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

	/** Composition time offset of each sample, in the track's time scale */
	private static long[] offsets(Track track) {
		long[] offsets = new long[track.getSampleDurations().length];
		int n = 0;
		List<CompositionTimeToSample.Entry> ctts = track.getCompositionTimeEntries();
		if (ctts != null)
			for (CompositionTimeToSample.Entry e : ctts)
				for (int i = 0; i < e.getCount() && n < offsets.length; i++)
					offsets[n++] = e.getOffset();
		return offsets;
	}

	/** Time in seconds at which each sample (in decoding order) is shown */
	private static double[] sampleTimes(Track track) {
		// the edit list's first media time is shown at 0 (B-frame delay, audio priming)
		long ticks = 0;
		for (Edit edit : track.getEdits())
			if (edit.getMediaTime() >= 0) {
				ticks = -edit.getMediaTime();
				break;
			}
		long[] durations = track.getSampleDurations(), offsets = offsets(track);
		double[] times = new double[durations.length];
		for (int i = 0; i < times.length; i++) {
			times[i] = (ticks + offsets[i]) / (double) track.getTrackMetaData().getTimescale();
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
