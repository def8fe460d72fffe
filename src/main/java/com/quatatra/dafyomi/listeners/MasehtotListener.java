/*
 * Callbacks through which pickers report a chosen page, a cancel, or a lesson picked with its list
 * position.
 */
package com.quatatra.dafyomi.listeners;

import com.quatatra.dafyomi.data.Lesson;

public interface MasehtotListener {

	public void pageSelected(int masecthId, int daf, int lesson, boolean fromList);

    public void cancel();

    public void lessonSelectedFromList(Lesson selectedLesson, int position);
}
