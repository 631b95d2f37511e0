package com.obvavik.maherzain;

import android.os.AsyncTask;

// The task that gets a track's info while the "getting track info" dialog shows; the screens keep it to cancel it.
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
