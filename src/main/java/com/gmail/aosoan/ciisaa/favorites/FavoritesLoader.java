/*
 * Schedules favorite checks as jobs, one per URL. loadFavorites wraps each pending entry in its
 * own session and job, and the matcher folds an entry into an already listed session with the same
 * URL instead. createTask then gives each job a worker that runs FavoriteChecker over that
 * session's pending list and hands the result to the session.
 */
package com.gmail.aosoan.ciisaa.favorites;

import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.subjects.SubjectInfo;

import app.job.Job;
import app.job.JobRunner;
import app.job.Task;
import app.source.BoardSite;
import app.util.ArrayListFactory;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class FavoritesLoader extends JobRunner {
	/**
	 * One shared instance is returned to every caller of getEmptyList, so anything added to it is
	 * seen by all of them.
	 */
	private static final List emptyList = ArrayListFactory.newArrayList();

	public static List getEmptyList () {
		return emptyList;
	}
	public static Job newWorker (PickerSession session) {
		return new Job(session);
	}
	public void loadFavorites (List pending) {
		if (pending.isEmpty()) return;

		List newJobs = ArrayListFactory.newArrayList();
		for (Iterator it = pending.iterator(); it.hasNext();) {
			ThreadItem item = (ThreadItem)it.next();
			URL url = item.getUrl();
			String imageUrl = BoardSite.getThreadKeyOf(item);
			SubjectInfo subject = new SubjectInfo(url, imageUrl);

			PickerSession newSession = new PickerSession(subject);
			newSession.pending.add(item);
			newJobs.add(newWorker(newSession));
		}

		// Returns true when no listed job has the entry's URL; otherwise it adds the entry to that
		// job's pending list, skipping it if already present, and returns false.
		JobMatcher matcher = new JobMatcher () {
			@Override
			public boolean matches (Job job, List list) {
				PickerSession session = (PickerSession)job.getOwner();
				ThreadItem target = (ThreadItem)session.pending.get(0);
				String url = target.getUrlString();

				boolean newEntry = true;
				for (Iterator it = list.iterator(); it.hasNext();) {
					Job existJob = (Job)it.next();
					PickerSession existSession = (PickerSession)existJob.getOwner();
					if (existSession.subject.getUrlString().equals(url)) {
						// Pending listに既に同じ項目が存在するかどうか検索
						List pendingInSession = existSession.pending;
						if (pendingInSession.indexOf(target) < 0) {
							pendingInSession.add(target);
						}
						newEntry = false;
						break;
					}
				}
				return newEntry;
			}
		};
		boolean priority = true;
		addJobsIf(newJobs, matcher, priority);
	}
	@Override
	protected Task createTask (Job req) {
		return new FavoritesWorker(req);
	}
	private static class FavoritesWorker extends Task {
		private final FavoriteChecker checker;

		FavoritesWorker (Job req) {
			super(req);

			PickerSession session = (PickerSession)req.getOwner();
			// The checker keeps the session's pending list itself, so entries the matcher merges
			// in before the check iterates are checked too.
			checker = new FavoriteChecker(session.subject, session.pending);
		}
		@Override
		public void abort () {
			checker.cancel();
		}
		@Override
		public void execute () throws InterruptedException {
			FavoriteChecker.CheckResult result = checker.checkFavorites();

			PickerSession session = (PickerSession)getRequest().getOwner();
			session.setListener(result);
		}
	}
	/**
	 * The empty onJobUpdated lets subclasses leave that callback out.
	 */
	public static abstract class FavoritesCallback implements JobListener {
		@Override
		public void onJobUpdated (Job request) {}
	}
}
