/*
 * Binds a list of chat messages to a RecyclerView, using a left-aligned row for other senders and
 * a right-aligned row for the signed-in user's own messages. getItemViewType compares each sender
 * with the current Firebase user's email, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands the holder to initLayoutLeft or initLayoutRight. Each of those starts a
 * one-shot lookup of the sender in the "Users" node, writes a local-time timestamp, then shows one
 * of four bodies: image, audio with a seek bar, video opened in a dialog, or text that is
 * AES-decrypted when marked. The messages list and the headers list are read at the same position,
 * and the theme read once at construction picks every bubble background.
 */
package com.belrelio.org.conversa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements Player.ISeekTime; each Player task is handed this adapter, and the two callbacks size
 * a holder's seek bar.
 */
public class CustomMessagesConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Player.ISeekTime {
    /**
     * Static, so every instance of the adapter shares one participant count; the constructor
     * overwrites it, and the left rows show the sender's name only when it is above two.
     */
    private static int noOfUsers=0;
    /**
     * Message list indexed by adapter position; headers must have an entry at every position that
     * holds a text message, since the key is read from the same index.
     */
    private ArrayList<Message> messageConversations=new ArrayList<>();
    /**
     * Per-position strings whose first 16 characters become the AES key; substring(0,16) throws
     * StringIndexOutOfBoundsException for any header shorter than 16 characters.
     */
    private ArrayList<String> headers=new ArrayList<>();
    private ImageView photoViewer;
    /**
     * Static across all adapters; records the position whose audio was last started through a new
     * Player task.
     */
    static int currentPos=-1;
    private String time;
    /**
     * Key looked up in each message's text map to choose the reader's language version of a text
     * message.
     */
    private String nativeLanguage="English";
    SimpleDateFormat oldTime,currentTime;
    private LinearLayout.LayoutParams params;
    MessageConversationsActivity messageConversationsActivity;
    /**
     * Shared by every row; holds whichever video URI was parsed most recently, by a bind or by a
     * touch.
     */
    Uri uri;
    /**
     * The VideoView inside the most recently opened playback dialog; playVideo replaces it on each
     * call, and its listeners read this field.
     */
    VideoView tempView;
    private DatabaseReference userReference= FirebaseDatabase.getInstance().getReference().child("Users");
    AlertDialog.Builder builder,videoBuilder;
    /**
     * Holds the AsyncTask returned by the latest Player execute from any row.
     */
    private AsyncTask<String,Void,Boolean> player;
    private FirebaseAuth auth;
    private SharedPreferences sharedPreferences;
    private String currentTheme;
    /**
     * Scratch reference to the injected image view that is about to be removed from a recycled
     * row.
     */
    private View view;
    private Context context;
    MessageConversationsActivity conversationsActivity;
    /**
     * context is cast to MessageConversationsActivity twice, so any other Context throws
     * ClassCastException here. The theme preference is read once; both holder types call
     * currentTheme.equals in their constructors, so "Current_Theme" must be set before the first
     * row is created.
     */
    public CustomMessagesConversationAdapter(final Context context, ArrayList<Message> msgConversations, ArrayList<String> headers, int noOfUsers, String nativeLanguage) {
        this.context=context;
        messageConversationsActivity=(MessageConversationsActivity)context;
        // Stable ids are paired with getItemId returning the position itself.
        setHasStableIds(true);
        this.noOfUsers=noOfUsers;
        this.nativeLanguage=nativeLanguage;
        conversationsActivity=(MessageConversationsActivity)context;
        messageConversations=msgConversations;
        this.headers=headers;
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        currentTheme=sharedPreferences.getString("Current_Theme",null);
    }


    /**
     * Starts the given MediaPlayer as soon as it reports being prepared.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }
    /**
     * Builds a new full-screen VideoView for the URI on every call, shows it in a cancellable
     * dialog and starts playback right away; taps on the video toggle pause and resume.
     */
    public void playVideo(VideoView videoView,Uri uri){
        // One-element array so the anonymous touch and completion listeners can both update the
        // saved position, which a plain captured local cannot be.
        final int[] stopPosition = {0};
        tempView=new VideoView(context);
        tempView.setVideoURI(uri);
        tempView.setMediaController(new MediaController(context));
        tempView.requestFocus();
        // VideoView is a SurfaceView, and this places its surface above the dialog window so the
        // picture is not hidden behind it.
        tempView.setZOrderOnTop(true);
        Log.d("UriPlay",uri.getPath());
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        tempView.setLayoutParams(lp);
        tempView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_DOWN toggles playback. Tapping while playing at 4200 ms stores 4200 and
                // pauses; the next tap seeks to 4200 and starts again.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!tempView.isPlaying()) {
                        tempView.seekTo(stopPosition[0]);
                        tempView.start();
                    } else if (tempView.isPlaying()) {
                        stopPosition[0] = tempView.getCurrentPosition();
                        tempView.pause();
                    }
                }
                // Returns true for every event, consuming all touches on the video so no other
                // handler receives them.
                return true;
            }
        });
        tempView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // After playback ends, the saved position and the player are reset to 0, so the
                // next tap replays from the start.
                stopPosition[0] = 0;
                tempView.seekTo(0);
            }
        });
        videoBuilder = new AlertDialog.Builder(context);
        videoBuilder.setCancelable(true);
        // Close stops playback before dismissing, so audio does not keep running after the dialog
        // is gone; cancelling through the back key skips that listener.
        videoBuilder.setTitle("VideoView")
                .setView(tempView).setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                tempView.stopPlayback();
                dialogInterface.dismiss();

            }
        }).create();
        videoBuilder.show();
        // Starts playback immediately after the dialog appears instead of waiting for a first tap.
        if (!tempView.isPlaying()) {
            tempView.start();
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemRowView;
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // View types follow getItemViewType: 1 is a message from someone else (left), 2 is the
        // user's own message (right); any other value throws.
        if(viewType==1){
            itemRowView=inflater.inflate(R.layout.message_left_aligned_layout,parent,false);
            holder=new ViewHolderLeft(itemRowView);
        }else if(viewType==2){
            itemRowView=inflater.inflate(R.layout.message_right_aligned_layout,parent,false);
            holder=new ViewHolderRight(itemRowView);
        }else{
            throw new RuntimeException("The type has to be left or right");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's view type; type 1 and type 2 are the only values
        // onCreateViewHolder can produce, so there is no default branch.
        switch(holder.getItemViewType()){
            case 1: initLayoutLeft((ViewHolderLeft) holder,position);
                break;
            case 2: initLayoutRight((ViewHolderRight)holder,position);
        }

    }
    /**
     * Parses the message timestamp as UTC, then shows a time such as "03:07 PM" if it falls on
     * today's date in the device time zone, or otherwise the first six characters of the
     * dd-MMM-yyyy form, i.e. the day and month. A timestamp in any other format is logged and
     * leaves the label empty.
     */
    private void setDate(TextView textView,int pos){
        try {
            // Cleared first so that a parse failure leaves the label blank instead of showing the
            // date of the message this recycled row held before.
            textView.setText("");
            oldTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS'Z'");
            // The stored timestamp is read as UTC; formatters made later without a time zone use
            // the device default, which converts the instant to local time.
            oldTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date=oldTime.parse(messageConversations.get(pos).getTimestamp());
            oldTime.setTimeZone(TimeZone.getDefault());
            currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS'Z'");
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd-MMM-yyyy");
            // Compares day strings, both in the local zone, rather than raw instants, so "today"
            // means the same calendar day on this device.
            if(simpleDateFormat.format(date).equals(simpleDateFormat.format(new Date()))){
                SimpleDateFormat amPmFormat=new SimpleDateFormat("hh:mm a");
                time=amPmFormat.format(date);
                textView.setText(time);
            }else{
                time=simpleDateFormat.format(date).substring(0, 6);
                textView.setText(time);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
    private void initLayoutLeft(final ViewHolderLeft holder, final int pos){
        // The Users node is keyed by email with every '.' replaced by ',', since Firebase keys may
        // not contain '.'; equalTo on the key matches at most one child.
        Query userFind=userReference.orderByKey().equalTo(messageConversations.get(pos).getSentBy().replace('.',','));
        // A single-value listener fires once and asynchronously, so the result may arrive after
        // this holder has been rebound to another position and will still write into it.
        userFind.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot data:dataSnapshot.getChildren()){
                    final Users users=data.getValue(Users.class);
                    // The sender's full name appears only in conversations with more than two
                    // participants; with two it is hidden because only one other person is
                    // present.
                    if(noOfUsers>2) {
                        holder.username.setVisibility(View.VISIBLE);
                        holder.username.setText(users.getFirstName()+" "+users.getLastName());
                    }else{
                        holder.username.setVisibility(View.GONE);
                    }
                    // A user without a photo gets the bundled blank profile picture, so a recycled
                    // row never keeps another sender's photo.
                    if(users.getPhoto()!=null){
                        Picasso.with(context).load(users.getPhoto())
                                .into(holder.profilePic);
                    }else{
                        holder.profilePic.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
                    }
                    // Tapping the avatar opens PeopleActivity for this sender, passing the user
                    // name under the "userID" extra.
                    holder.profilePic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent=new Intent(context,PeopleActivity.class);
                            intent.putExtra("userID",users.getUserName());
                            context.startActivity(intent);
                        }
                    });
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        setDate(holder.dateView,pos);
        // Image branch: the other bodies are hidden and a fresh ImageView is built and inserted,
        // because the old one may already be attached to this row or to none.
        if("Image".equals(messageConversations.get(pos).getMessageType())){
            holder.msgView.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);
            holder.watchVideo.setVisibility(View.GONE);
            holder.imageMessage.setVisibility(View.GONE);
            // Replaces the holder's image view with a new one on each image bind; the earlier one,
            // if it was added to the layout, is left in place but hidden.
            holder.imageMessage=new ImageView(context);
            // Fixed 300 by 290 pixel box with weight 0.16, centred in the bubble.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, 290,0.16f);
            params.gravity = Gravity.CENTER;
            holder.imageMessage.setLayoutParams(params);
            // Id equals 11 times the position (position 3 gives 33); the audio, video and text
            // branches look this id up to remove an injected image when the row is rebound at the
            // same position.
            holder.imageMessage.setId(pos*10+pos);
            holder.imageMessage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the image in an external viewer; setDataAndType replaces the
                    // constructor's media-store URI with the message's image URL, and NEW_TASK
                    // lets the start work from a non-activity context.
                    Intent intent=new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setDataAndType(Uri.parse(messageConversations.get(pos).getMessageText().get("Image")),"image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            // Inserted at child index 1, directly after the layout's first child.
            holder.linearLayout.addView(holder.imageMessage,1);
            // Removes the bubble background so the picture is not framed by it; the text branch
            // restores it through updatedLayout.
            holder.linearLayout.setBackgroundResource(android.R.color.transparent);
           // The Target is stored in the holder because Picasso holds targets only weakly; without
           // a strong reference the load could be collected before it delivers.
           Picasso.with(context).load(messageConversations.get(pos).getMessageText().get("Image")).
                   into(holder.imageTarget=new Target() {
                       @Override
                       public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                           // Scales every bitmap to exactly 300 by 290, ignoring its aspect ratio,
                           // without filtering.
                           holder.imageMessage.setImageBitmap(Bitmap.createScaledBitmap(bitmap,300, 290, false));
                       }

                       @Override
                       public void onBitmapFailed(Drawable errorDrawable) {

                       }

                       @Override
                       public void onPrepareLoad(Drawable placeHolderDrawable) {

                       }
                   });
        }
        else if("Audio".equals(messageConversations.get(pos).getMessageType())){
            // Audio branch: shows the player controls, resets the seek bar to zero, and removes
            // any image injected into this row at this position.
            holder.msgView.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.VISIBLE);
            holder.seekAudio.setProgress(0);
            holder.watchVideo.setVisibility(View.GONE);
            if(holder.linearLayout.findViewById(pos*10+pos)!=null){
                Log.d("View","Found a view");
                view=holder.linearLayout.findViewById(pos*10+pos);
                holder.linearLayout.removeView(view);
            }
            holder.imageMessage.setVisibility(View.GONE);
            holder.linearLayout.setBackgroundResource(android.R.color.transparent);
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Three cases per tap. While initialStage holds and nothing is playing, a new
                    // Player task is started for the "Audio" URL. While playing, playback pauses.
                    // Otherwise the holder's existing player resumes. Only the third branch sets
                    // playPause to true.
                    if(!holder.mediaPlayer.isPlaying()&&holder.initialStage){
                        Log.d("existing:"+currentPos,"now:"+view.getId());
                        holder.initialStage=true;
                        holder.playPause=false;
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_media_pause));
                        currentPos=pos;
                        // Player is given the activity, this holder and this adapter as its
                        // ISeekTime callback, and runs with the message's audio URL.
                        player=new Player(messageConversationsActivity,holder,CustomMessagesConversationAdapter.this).execute(messageConversations.get(pos).getMessageText().get("Audio"));
                    }else if(holder.mediaPlayer.isPlaying()){
                        Log.d("Player","Playing");
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_media_play));
                        holder.mediaPlayer.pause();
                        holder.playPause=false;
                    }
                    else{
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_media_pause));
                        holder.mediaPlayer.start();
                        holder.playPause=true;
                    }
                }
            });

            // Seeks only when the change comes from the user (b is true), so the progress updates
            // made by the polling loop below never trigger a seek.
            holder.seekAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if((holder.mediaPlayer!=null) && b){
                        holder.mediaPlayer.seekTo(i);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Clears every runnable already posted to this holder's handler so that a rebound row
            // runs only one polling loop, not one per bind.
            holder.seekHandler.removeCallbacksAndMessages(null);
            // Runs the first update on the UI thread and then reposts itself every 100 ms, copying
            // the player position in milliseconds into the seek bar, whose maximum comes from
            // getSeekTimeLeft; the loop stops only when a later bind clears the handler.
            messageConversationsActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(holder.mediaPlayer!=null) {
                        holder.seekAudio.setProgress(holder.mediaPlayer.getCurrentPosition());
                    }
                    holder.seekHandler.postDelayed(this, 100);
                }
            });
        }
        else if("Video".equals(messageConversations.get(pos).getMessageType())){
            // Video branch: the row's VideoView is given the URI but not started; playback happens
            // in the dialog that playVideo opens.
            holder.msgView.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);
            holder.watchVideo.setVisibility(View.VISIBLE);
            if(holder.linearLayout.findViewById(pos*10+pos)!=null){
                Log.d("View","Found a view");
                view=holder.linearLayout.findViewById(pos*10+pos);
                holder.linearLayout.removeView(view);
            }
            holder.imageMessage.setVisibility(View.GONE);
            uri=Uri.parse(messageConversations.get(pos).getMessageText().get("Video"));
            Log.d("URINew",uri.getPath());
            holder.watchVideo.setVideoURI(uri);
            holder.linearLayout.setBackgroundResource(android.R.color.transparent);
            holder.watchVideo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // On ACTION_DOWN the URI is parsed again from this row's message, because the
                    // shared uri field may since have been overwritten by another row, and the
                    // dialog opens; that event is consumed and all others are not.
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        uri=Uri.parse(messageConversations.get(pos).getMessageText().get("Video"));
                        playVideo(holder.watchVideo,uri);
                        return true;
                    }

                    return false;
                }
            });
        }
        else{
            // Text branch: the other bodies are hidden, any injected image is removed, and the
            // themed bubble background is restored.
            holder.msgView.setVisibility(View.VISIBLE);
            // Cleared first so that if decryption fails the row is blank instead of showing the
            // previous message's text.
            holder.msgView.setText("");
            holder.audioLayout.setVisibility(View.GONE);
            holder.watchVideo.setVisibility(View.GONE);
            if(holder.linearLayout.findViewById(pos*10+pos)!=null){
                Log.d("View","Found a view");
                view=holder.linearLayout.findViewById(pos*10+pos);
                holder.linearLayout.removeView(view);
            }
            holder.imageMessage.setVisibility(View.GONE);
            // Reapplies the theme background that the image, audio and video branches replaced
            // with a transparent one.
            holder.linearLayout=holder.updatedLayout(holder.linearLayout);

            // A "!=" prefix marks an AES-encrypted message keyed by the conversation header
            if(messageConversations.get(pos).getMessageText().get(nativeLanguage)!=null){
                if(messageConversations.get(pos).getMessageText().get(nativeLanguage).startsWith("!=")){
                    // For ASCII headers, 16 characters give 16 key bytes, i.e. AES-128; getBytes
                    // uses the platform charset, so characters outside ASCII would change the key
                    // length.
                    String key=headers.get(pos).substring(0,16);
                    // Drops the two-character marker; what remains is Base64 text until doFinal
                    // turns it into plaintext.
                    String decryptedMessage=messageConversations.get(pos).getMessageText().get(nativeLanguage).substring(2);
                    Log.d("PartMessage",decryptedMessage);
                    Key aesKey=new SecretKeySpec(key.getBytes(),"AES");
                    try {
                        // Cipher.getInstance("AES") leaves mode and padding to the provider's
                        // default, so messages only decrypt if they were encrypted with that same
                        // transformation.
                        Cipher cipher=Cipher.getInstance("AES");
                        cipher.init(Cipher.DECRYPT_MODE,aesKey);
                        byte[] messageByte=Base64.decode(decryptedMessage.getBytes(),Base64.DEFAULT);
                        // The plaintext bytes are turned into a String with the platform default
                        // charset.
                        decryptedMessage=new String(cipher.doFinal(messageByte));
                        holder.msgView.setText(decryptedMessage);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    }
                }
                else
                    holder.msgView.setText(messageConversations.get(pos).getMessageText().get(nativeLanguage));
            }else {
                // With no entry for the native language, the first entry the map's iterator
                // returns is shown instead; an empty text map throws NoSuchElementException here.
                Map.Entry<String, String> entry = messageConversations.get(pos).getMessageText().entrySet().iterator().next();
                String key=headers.get(pos).substring(0,16);
                String decryptedMessage=entry.getValue();
                // The same "!=" marker and key rule apply to this fallback entry; unmarked text is
                // shown as is.
                if(decryptedMessage.startsWith("!=")){
                    decryptedMessage=decryptedMessage.substring(2);
                    Key aesKey=new SecretKeySpec(key.getBytes(),"AES");
                    try {
                        Cipher cipher=Cipher.getInstance("AES");
                        cipher.init(Cipher.DECRYPT_MODE,aesKey);
                        byte[] messageByte=Base64.decode(decryptedMessage.getBytes(),Base64.DEFAULT);
                        decryptedMessage=new String(cipher.doFinal(messageByte));
                        holder.msgView.setText(decryptedMessage);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    }
                }
                else
                    holder.msgView.setText(decryptedMessage);
            }
        }

    }
    /**
     * Mirrors initLayoutLeft for the user's own messages, with three differences: no sender name
     * and no blank-picture fallback, an avatar tap opens the photo URL in a viewer, and
     * backgrounds are set on containerLayout while injected images go into linearLayout.
     */
    private void initLayoutRight(final ViewHolderRight holder, final int pos){
        Query userFind=userReference.orderByKey().equalTo(messageConversations.get(pos).getSentBy().replace('.',','));
        userFind.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot data:dataSnapshot.getChildren()){
                    final Users users=data.getValue(Users.class);
                    // Only a user with a photo gets a click listener; without one, the picture and
                    // listener from a previously bound row stay in place.
                    if(users.getPhoto()!=null){
                        Picasso.with(context).load(users.getPhoto())
                                .into(holder.profilePic);
                        holder.profilePic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the user's own photo in an external image viewer, with
                                // NEW_TASK so the start works from the adapter's context.
                                Intent intent=new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setDataAndType(Uri.parse(users.getPhoto()),"image/*");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        });
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        setDate(holder.dateView,pos);
        if("Image".equals(messageConversations.get(pos).getMessageType())){
            holder.msgView.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);
            holder.watchVideo.setVisibility(View.GONE);
            holder.imageMessage.setVisibility(View.GONE);
            // A fresh ImageView is built on each image bind, as on the left side, but without
            // centred gravity.
            holder.imageMessage=new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, 290,0.16f);
            holder.imageMessage.setLayoutParams(params);
            // Lets the view resize its bounds to keep the drawable's aspect ratio within the 300
            // by 290 box.
            holder.imageMessage.setAdjustViewBounds(true);
            holder.imageMessage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.imageMessage.setId(pos*10+pos);
            holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setDataAndType(Uri.parse(messageConversations.get(pos).getMessageText().get("Image")),"image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            // The image goes into the outer totalContainer layout, while the transparent
            // background goes on the inner bubble layout.
            holder.linearLayout.addView(holder.imageMessage,1);
            holder.containerLayout.setBackgroundResource(android.R.color.transparent);
            // Assigning the Target to the holder keeps it strongly referenced until Picasso
            // delivers the bitmap.
            Picasso.with(context).load(messageConversations.get(pos).getMessageText().get("Image")).
                    into(holder.imageTarget=new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            holder.imageMessage.setImageBitmap(Bitmap.createScaledBitmap(bitmap,300, 290, false));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
        }
        else if("Audio".equals(messageConversations.get(pos).getMessageType())){
            holder.msgView.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.VISIBLE);
            holder.seekAudio.setProgress(0);
            holder.watchVideo.setVisibility(View.GONE);
            if(holder.linearLayout.findViewById(pos*10+pos)!=null){
                Log.d("View","Found a view");
                view=holder.linearLayout.findViewById(pos*10+pos);
                holder.linearLayout.removeView(view);
            }
            holder.imageMessage.setVisibility(View.GONE);
        holder.containerLayout.setBackgroundResource(android.R.color.transparent);
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same three-way play, pause and resume logic as the left row, using this
                    // holder's own player and handler.
                    if(!holder.mediaPlayer.isPlaying()&&holder.initialStage){
                        Log.d("existing:"+currentPos,"now:"+view.getId());
                        holder.initialStage=true;
                        holder.playPause=false;
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_media_pause));
                        currentPos=pos;
                        player=new Player(messageConversationsActivity,holder,CustomMessagesConversationAdapter.this).execute(messageConversations.get(pos).getMessageText().get("Audio"));
                    }else if(holder.mediaPlayer.isPlaying()){
                        Log.d("Player","Playing");
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_media_play));
                        holder.mediaPlayer.pause();
                        holder.playPause=false;
                    }
                    else{
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_media_pause));
                        holder.mediaPlayer.start();
                        holder.playPause=true;
                    }
                }
            });

            holder.seekAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if((holder.mediaPlayer!=null) && b){
                        holder.mediaPlayer.seekTo(i);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Clears this holder's earlier polling runnables before starting a new 100 ms loop,
            // whose maximum comes from getSeekTimeRight.
            holder.seekHandler.removeCallbacksAndMessages(null);
            messageConversationsActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(holder.mediaPlayer!=null) {
                        holder.seekAudio.setProgress(holder.mediaPlayer.getCurrentPosition());
                    }
                    holder.seekHandler.postDelayed(this, 100);
                }
            });
        }
        else if("Video".equals(messageConversations.get(pos).getMessageType())){
            holder.msgView.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);
            holder.watchVideo.setVisibility(View.VISIBLE);
            if(holder.linearLayout.findViewById(pos*10+pos)!=null){
                view=holder.linearLayout.findViewById(pos*10+pos);
                holder.linearLayout.removeView(view);
            }
            holder.imageMessage.setVisibility(View.GONE);
            uri=Uri.parse(messageConversations.get(pos).getMessageText().get("Video"));
            Log.d("URI",uri.getPath());
            holder.watchVideo.setVideoURI(uri);
            holder.containerLayout.setBackgroundResource(android.R.color.transparent);
            // Unlike the left row, this listener returns false for every event, including the
            // ACTION_DOWN that opens the dialog, so the touch is not consumed.
            holder.watchVideo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        uri=Uri.parse(messageConversations.get(pos).getMessageText().get("Video"));
                        playVideo(holder.watchVideo,uri);
                    }
                    return false;
                }
            });
        }
        else{
            holder.msgView.setVisibility(View.VISIBLE);
            holder.msgView.setText("");
            holder.audioLayout.setVisibility(View.GONE);
            holder.watchVideo.setVisibility(View.GONE);
            if(holder.linearLayout.findViewById(pos*10+pos)!=null){
                Log.d("View","Found a view");
                view=holder.linearLayout.findViewById(pos*10+pos);
                holder.linearLayout.removeView(view);
            }
            holder.imageMessage.setVisibility(View.GONE);
            // updatedLayout on this holder themes containerLayout itself and returns its argument
            // unchanged, so the assignment leaves the field as it was.
            holder.containerLayout=holder.updatedLayout(holder.containerLayout);

            // Same language lookup, "!=" marker check and header-keyed AES decryption as the left
            // row.
            if(messageConversations.get(pos).getMessageText().get(nativeLanguage)!=null){
                if(messageConversations.get(pos).getMessageText().get(nativeLanguage).startsWith("!=")){
                    String key=headers.get(pos).substring(0,16);
                    String decryptedMessage=messageConversations.get(pos).getMessageText().get(nativeLanguage).substring(2);
                    Key aesKey=new SecretKeySpec(key.getBytes(),"AES");
                    try {
                        Cipher cipher=Cipher.getInstance("AES");
                        cipher.init(Cipher.DECRYPT_MODE,aesKey);
                        byte[] messageByte=Base64.decode(decryptedMessage.getBytes(),Base64.DEFAULT);
                        decryptedMessage=new String(cipher.doFinal(messageByte));
                        holder.msgView.setText(decryptedMessage);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    }
                }
                else
                    holder.msgView.setText(messageConversations.get(pos).getMessageText().get(nativeLanguage));
            }else {
                // Falls back to the map's first entry when the native language is missing; an
                // empty text map throws.
                Map.Entry<String, String> entry = messageConversations.get(pos).getMessageText().entrySet().iterator().next();
                String key=headers.get(pos).substring(0,16);
                String decryptedMessage=entry.getValue();
                if(decryptedMessage.startsWith("!=")){
                    decryptedMessage=decryptedMessage.substring(2);
                    Key aesKey=new SecretKeySpec(key.getBytes(),"AES");
                    try {
                        Cipher cipher=Cipher.getInstance("AES");
                        cipher.init(Cipher.DECRYPT_MODE,aesKey);
                        byte[] messageByte=Base64.decode(decryptedMessage.getBytes(),Base64.DEFAULT);
                        decryptedMessage=new String(cipher.doFinal(messageByte));
                        holder.msgView.setText(decryptedMessage);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    }
                }
                else
                    holder.msgView.setText(decryptedMessage);
            }
        }


    }
    /**
     * Requires a signed-in user: getCurrentUser() is dereferenced directly. A message whose sender
     * equals the user's email is type 2 (right), any other is type 1 (left).
     */
    @Override
    public int getItemViewType(int position) {
        auth=FirebaseAuth.getInstance();
        return messageConversations.get(position).getSentBy().equals(auth.getCurrentUser().getEmail())?2:1;
    }

    @Override
    public int getItemCount() {
        return messageConversations.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so inserting a message earlier in the list shifts the ids
        // of every later row.
        return position;
    }

    @Override
    public void getSeekTimeLeft(int time, ViewHolderLeft holder) {
        // Sets the left row's seek bar maximum, which the polling loop's getCurrentPosition values
        // are then measured against.
        holder.seekAudio.setMax(time);
    }

    @Override
    public void getSeekTimeRight(int time, ViewHolderRight holder) {
        // Same as the left variant, for a right-aligned row.
        holder.seekAudio.setMax(time);
    }

    /**
     * Inner rather than static so it can read the adapter's context and currentTheme; each holder
     * owns its own MediaPlayer, Handler and Picasso Target for as long as the row is recycled.
     */
    public class ViewHolderLeft extends RecyclerView.ViewHolder{
        TextView msgView;
        TextView username;
        TextView dateView;
        /**
         * Starts as a detached placeholder ImageView, so the image-less branches can call
         * setVisibility on it before any image bind has replaced it.
         */
        ImageView imageMessage=new ImageView(context);
        CircleImageView profilePic;
        LinearLayout linearLayout;
        LinearLayout audioLayout;
        ImageView playButton;
        /**
         * Each holder creates its own MediaPlayer, and the no-argument Handler binds to the looper
         * of the creating thread, which is the UI thread when RecyclerView calls
         * onCreateViewHolder.
         */
        MediaPlayer mediaPlayer=new MediaPlayer();
        Handler seekHandler=new Handler();
        Target imageTarget;
        /**
         * initialStage starts true, so the first tap on play goes to the branch that launches a
         * Player task.
         */
        boolean initialStage=true,playPause=false;
        SeekBar seekAudio;
        VideoView watchVideo;


        public ViewHolderLeft(View itemView) {
            super(itemView);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioLayout=(LinearLayout)itemView.findViewById(R.id.audioPlayerLeft);
            playButton=(ImageView)itemView.findViewById(R.id.playButtonLeft);
            seekAudio=(SeekBar)itemView.findViewById(R.id.playAudioSeekBarLeft);
            dateView=(TextView)itemView.findViewById(R.id.dateMessageViewLeft);
            watchVideo=(VideoView)itemView.findViewById(R.id.playVideoLeft);
            username=(TextView)itemView.findViewById(R.id.convoUsername);
            profilePic=(CircleImageView)itemView.findViewById(R.id.imageMsgLeft);
            linearLayout=(LinearLayout)itemView.findViewById(R.id.containerLeftAlignedLayout);
            msgView=(TextView)itemView.findViewById(R.id.msgLeftText);
            // Maps the theme to a left bubble background; a theme that matches none of the five
            // names leaves the layout's own background.
            if(currentTheme.equals("Retro")){
                linearLayout.setBackgroundResource(R.drawable.grey_msg_bck);
            }else if(currentTheme.equals("Light Blue")){
                linearLayout.setBackgroundResource(R.drawable.blue_left_box);
            }else if(currentTheme.equals("Blue")){
                linearLayout.setBackgroundResource(R.drawable.grey_msg_bck);
            }else if(currentTheme.equals("Navy Blue")){
                linearLayout.setBackgroundResource(R.drawable.red_left_box);
            }else if(currentTheme.equals("Slate")){
                linearLayout.setBackgroundResource(R.drawable.blue_left_box);
            }
        }
        /**
         * Reapplies the same theme-to-background mapping to the layout it is given and returns
         * that layout, for rows whose background an image, audio or video bind made transparent.
         */
        public LinearLayout updatedLayout(LinearLayout linearLayout){
            if(currentTheme.equals("Retro")){
                linearLayout.setBackgroundResource(R.drawable.grey_msg_bck);
            }else if(currentTheme.equals("Light Blue")){
                linearLayout.setBackgroundResource(R.drawable.blue_left_box);
            }else if(currentTheme.equals("Blue")){
                linearLayout.setBackgroundResource(R.drawable.grey_msg_bck);
            }else if(currentTheme.equals("Navy Blue")){
                linearLayout.setBackgroundResource(R.drawable.red_left_box);
            }else if(currentTheme.equals("Slate")){
                linearLayout.setBackgroundResource(R.drawable.blue_left_box);
            }
            return linearLayout;
        }
    }
    /**
     * Holds two layouts: linearLayout is the outer totalContainer that receives injected images,
     * and containerLayout is the inner bubble that receives the theme background.
     */
    public class ViewHolderRight extends RecyclerView.ViewHolder{
        TextView msgView;
        TextView dateView;
        ImageView imageMessage=new ImageView(context);
        CircleImageView profilePic;
        LinearLayout linearLayout;
        LinearLayout audioLayout;
        ImageView playButton;
        MediaPlayer mediaPlayer=new MediaPlayer();
        Handler seekHandler=new Handler();
        Target imageTarget;
        boolean initialStage=true,playPause=false;
        SeekBar seekAudio;
        VideoView watchVideo;
        LinearLayout containerLayout;

        public ViewHolderRight(View itemView) {
            super(itemView);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioLayout=(LinearLayout)itemView.findViewById(R.id.audioPlayerRight);
            playButton=(ImageView)itemView.findViewById(R.id.playButtonRight);
            seekAudio=(SeekBar)itemView.findViewById(R.id.playAudioSeekBarRight);
            dateView=(TextView)itemView.findViewById(R.id.dateMessageViewRight);
            watchVideo=(VideoView)itemView.findViewById(R.id.playVideoRight);
            profilePic=(CircleImageView)itemView.findViewById(R.id.imageMsgRight);
            linearLayout=(LinearLayout)itemView.findViewById(R.id.totalContainer);
            containerLayout=(LinearLayout)itemView.findViewById(R.id.containerRightAlignedLayout);
            msgView=(TextView)itemView.findViewById(R.id.msgRightText);
            if(currentTheme.equals("Retro")){
                containerLayout.setBackgroundResource(R.drawable.white_msg_bck);
            }else if(currentTheme.equals("Light Blue")){
                containerLayout.setBackgroundResource(R.drawable.grey_right_box);
            }else if(currentTheme.equals("Blue")){
                // The Blue theme also recolours the message and date text, and because the theme
                // never changes while the adapter exists, every right row gets the same colours.
                msgView.setTextColor(context.getResources().getColor(android.R.color.background_light));
                dateView.setTextColor(context.getResources().getColor(android.R.color.black));
                containerLayout.setBackgroundResource(R.drawable.blue_right);
            }else if(currentTheme.equals("Navy Blue")){
                containerLayout.setBackgroundResource(R.drawable.white_right_box);
            }else if(currentTheme.equals("Slate")){
                containerLayout.setBackgroundResource(R.drawable.white_right_box);
            }
        }

        /**
         * Ignores the background of its argument and themes containerLayout instead, repeating the
         * constructor's mapping including the Blue text colours, then returns the argument as is.
         */
        public LinearLayout updatedLayout(LinearLayout linearLayout){
            if(currentTheme.equals("Retro")){
                containerLayout.setBackgroundResource(R.drawable.white_msg_bck);
            }else if(currentTheme.equals("Light Blue")){
                containerLayout.setBackgroundResource(R.drawable.grey_right_box);
            }else if(currentTheme.equals("Blue")){
                msgView.setTextColor(context.getResources().getColor(android.R.color.background_light));
                dateView.setTextColor(context.getResources().getColor(android.R.color.black));
                containerLayout.setBackgroundResource(R.drawable.blue_right);
            }else if(currentTheme.equals("Navy Blue")){
                containerLayout.setBackgroundResource(R.drawable.white_right_box);
            }else if(currentTheme.equals("Slate")){
                containerLayout.setBackgroundResource(R.drawable.white_right_box);
            }
            return linearLayout;
        }
    }
}
