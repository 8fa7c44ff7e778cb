package app.galdenor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A post just written by the user, kept so that it can be found again in the reloaded thread
 * (findNearestInThread) or, for a new thread, in the subject list (findNearestIndex). title is the
 * new thread's title (null for a reply), time is the server's date in milliseconds, and number is
 * the reply number the thread had reached before posting.
 */
public class OwnPost implements Parcelable {
    public static final Creator<OwnPost> CREATOR = new Creator<OwnPost>() {
        @Override
        public OwnPost createFromParcel(Parcel in) {
            OwnPost post = new OwnPost(in.readString(), in.readString(), in.readString(), in.readLong());
            post.number = in.readInt();
            return post;
        }

        @Override
        public OwnPost[] newArray(int size) {
            return new OwnPost[size];
        }
    };

    public final String title;
    public final String mail;
    public final String body;
    public final long time;
    public int number;

    public OwnPost(String title, String mail, String body, long time) {
        this.title = title;
        this.mail = mail;
        this.body = body;
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(mail);
        dest.writeString(body);
        dest.writeLong(time);
        dest.writeInt(number);
    }
}
