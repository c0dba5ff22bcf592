/*
 * Binds a thread's comment list to a RecyclerView, making each entry either an empty ad row or a
 * comment row whose text, status line and touch handlers come from the comment's id, synced and
 * deleted fields. The list is kept by reference, so changes the owning activity makes show up once
 * the adapter is notified. A failed comment is handed back to the activity's addComment for
 * resending. A confirmed delete sends a request through the session; on a success answer the
 * comment is marked deleted, its row is rebound and the activity lowers its comment count.
 */
package adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.CommentsActivity;
import com.quavotec.pireminder.activities.UserProfileActivity;
import com.quavotec.pireminder.model.Comment;
import com.quavotec.pireminder.model.User;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.AvatarLoader;
import cz.msebera.android.httpclient.Header;

/**
 * The comments of a thread. The ad placeholder (id -11) gets an empty ad row. A comment shows its
 * time once sent, "sending" while its post runs (synced 0, no id yet) and a retry prompt after a
 * failed post (synced -1); tapping a failed comment sends it again. A long press on one's own sent
 * comment offers to delete it.
 */
public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Marker id of the placeholder entry; getItemViewType compares each entry's id against it to
     * choose the ad layout.
     */
    private static final long AD_COMMENT_ID = -11L;
    private static final int VIEW_TYPE_COMMENT = 0;
    private static final int VIEW_TYPE_AD = 1;

    /**
     * Serves as the context for inflating dialogs, toasts and requests, and is called back to
     * resend comments, open profiles and lower the comment count.
     */
    private final CommentsActivity activity;
    /**
     * Shared with the caller, not copied, so positions here match the list the activity edits.
     */
    private final List<Comment> comments;

    public CommentsAdapter(CommentsActivity activity, List<Comment> comments) {
        this.activity = activity;
        this.comments = comments;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The id is a boxed Long that stays null until the server stores the comment, so it is
        // null-checked before unboxing: id null or 7 gives VIEW_TYPE_COMMENT, id -11 gives
        // VIEW_TYPE_AD.
        Long id = comments.get(position).getId();
        return id != null && id == AD_COMMENT_ID ? VIEW_TYPE_AD : VIEW_TYPE_COMMENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_AD) {
            return new AdViewHolder(inflater.inflate(R.layout.banner_adview, parent, false));
        }
        return new CommentViewHolder(inflater.inflate(R.layout.comment_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Ad rows keep their inflated layout as is; only comment rows are bound.
        if (!(viewHolder instanceof CommentViewHolder)) {
            return;
        }
        final CommentViewHolder holder = (CommentViewHolder) viewHolder;
        final Comment comment = comments.get(position);
        final User user = comment.getUser();

        holder.userName.setText(user != null ? user.getFirstName() : "");
        // The avatar loads asynchronously, and the drawable is used when the user has no picture.
        new AvatarLoader(activity, holder.userImage).execute(user, R.drawable.ic_default_avatar);
        // Passing null removes any listener left from an earlier binding of this recycled holder,
        // so a comment without a user never opens a profile.
        holder.userImage.setOnClickListener(user == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, UserProfileActivity.class);
                intent.putExtra("user", user);
                activity.startActivity(intent);
            }
        });

        // Only the value 1 counts as deleted. The typeface is set in both branches because a
        // recycled holder may still show italics from a deleted comment.
        if (comment.getDeleted() == 1) {
            holder.commentText.setText(R.string.text_comment_deleted);
            holder.commentText.setTypeface(null, Typeface.ITALIC);
        } else {
            holder.commentText.setText(comment.getComment());
            holder.commentText.setTypeface(null, Typeface.NORMAL);
        }

        // Recycled holders keep the listeners of the row they last showed. Clearing both first
        // means only the branch below decides whether a tap or a long press does anything.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
        // Synced -1 means the post failed, and tapping resends it. Synced 0 with no id means the
        // post is still running. Anything else, such as synced 0 with an id, counts as sent.
        if (comment.getSynced() == -1) {
            holder.time.setText(R.string.text_comment_not_sent);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.addComment(comment, true);
                }
            });
        } else if (comment.getSynced() == 0 && comment.getId() == null) {
            holder.time.setText(R.string.text_comment_sending);
        } else {
            // Minute resolution, so a comment made 90 seconds ago reads as about one minute ago. A
            // comment without a creation time shows an empty status.
            holder.time.setText(comment.getCreatedOn() != null ? DateUtils.getRelativeTimeSpanString(comment.getCreatedOn(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) : "");
            // Deleted comments and comments by other users get no long-press action.
            if (comment.getDeleted() != 1 && isOwnComment(comment)) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmDelete(comment);
                        return true;
                    }
                });
            }
        }
    }

    private boolean isOwnComment(Comment comment) {
        // Both users must be known before their server ids are compared; if either is null, the
        // comment is treated as someone else's.
        return comment.getUser() != null && PiReminderApp.currentUser != null
                && comment.getUser().getServerId() == PiReminderApp.currentUser.getServerId();
    }

    private void confirmDelete(final Comment comment) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.text_ask_delete_comment)
                .setPositiveButton(R.string.text_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment(comment);
                    }
                })
                .setNegativeButton(R.string.text_cancel, null)
                .show();
    }

    /**
     * Runs only after the dialog's positive button, and only for sent comments, so the comment has
     * a server id here.
     */
    private void deleteComment(final Comment comment) {
        PiReminderApp.session.deleteComment(comment.getId(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The answer's error flag decides the outcome: false marks the comment
                    // deleted, and true shows the server's message.
                    if (!response.getBoolean("error")) {
                        comment.setDeleted(1);
                        // The row is looked up again when the answer arrives because the list may
                        // have changed while the request was running.
                        notifyItemChanged(comments.indexOf(comment));
                        activity.decrementCommentCount();
                    } else {
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // An answer without the expected error or message keys gets the generic retry
                    // toast.
                    Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }
            }

            // loopj calls this overload when the failure body parses as JSON. The next one handles
            // a body that does not, so every failure ends in the same toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }
        }, activity);
    }

    /**
     * Caches the four views found in comment_list_item so binding does not look them up again.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView userImage;
        TextView userName;
        TextView commentText;
        TextView time;

        CommentViewHolder(View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.comment_user_image);
            userName = itemView.findViewById(R.id.comment_user_name);
            commentText = itemView.findViewById(R.id.comment_text);
            time = itemView.findViewById(R.id.comment_time);
        }
    }

    /**
     * The banner layout needs no binding, so this holder looks up no views.
     */
    static class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(View itemView) {
            super(itemView);
        }
    }
}
