package com.belrelio.org.conversa;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

class Player extends AsyncTask<String, Void, Boolean> {
    CustomMessagesConversationAdapter.ViewHolderLeft leftHolder;
    CustomMessagesConversationAdapter.ViewHolderRight rightHolder;
    Context context;
    ISeekTime seekTime;
    MessageConversationsActivity activity;
    public Player(Context context, CustomMessagesConversationAdapter.ViewHolderLeft leftHolder, CustomMessagesConversationAdapter seekTime) {
        this.activity = (MessageConversationsActivity) context;
        this.context = context;
        this.leftHolder = leftHolder;
        this.rightHolder = null;
        this.seekTime = seekTime;
    }

    public Player(Context context, CustomMessagesConversationAdapter.ViewHolderRight rightHolder, CustomMessagesConversationAdapter seekTime) {
        this.activity = (MessageConversationsActivity) context;
        this.context = context;
        this.rightHolder = rightHolder;
        this.seekTime = seekTime;
        this.leftHolder = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /*
       Implemented the class as an Asyntask in order to allow for the UI thread to manage the ability
       to play the audio file present within the conversation.
    */
    @Override
    protected Boolean doInBackground(String... params) {

        Boolean prepared = false;

        try {
            //The data source is only set and prepared at the initial stage or while playPause is set.
            if(leftHolder != null) {
                if (leftHolder.initialStage || leftHolder.playPause) {
                    leftHolder.mediaPlayer.setDataSource(params[0]);
                    Log.d("URL", params[0]);
                    leftHolder.mediaPlayer.prepare();
                }
                prepared = true;

                              /*
                 * Setting the completion listener for the Media player when the audio message has completed playing
                 * the the UI must reset to remove the stop icon and replace it with the play icon.
               */
                leftHolder.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        leftHolder.initialStage = true;
                        leftHolder.playPause = false;
                        leftHolder.playButton.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_media_play));
                        Log.d("MediaPlayer", "Ends");
                        leftHolder.mediaPlayer.stop();
                        Log.d("MediaPlayer", "EndsAfter");
                        leftHolder.mediaPlayer.reset();
                    }
                });
            }
            else {
                if (rightHolder.initialStage || rightHolder.playPause) {
                    rightHolder.mediaPlayer.setDataSource(params[0]);
                    Log.d("URL", params[0]);
                    rightHolder.mediaPlayer.prepare();
                }
                prepared = true;

                              /*
                 * Setting the completion listener for the Media player when the audio message has completed playing
                 * the the UI must reset to remove the stop icon and replace it with the play icon.
               */
                rightHolder.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        rightHolder.initialStage = true;
                        rightHolder.playPause = false;
                        rightHolder.playButton.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_media_play));
                        Log.d("MediaPlayer", "Ends");
                        rightHolder.mediaPlayer.stop();
                        Log.d("MediaPlayer", "EndsAfter");
                        rightHolder.mediaPlayer.reset();
                    }
                });
            }

        } catch (IllegalArgumentException e) {
        /*
         * Catch the exception of an illegal argument passed to the media player and catches the error
         * an informs the implementing code of the error.
       */
            Log.d("Illegal Argument", e.getMessage());
            prepared = false;
            e.printStackTrace();
        } catch (SecurityException e) {
        /*
         * Catch the exception of an Security issue occurring from the permissions of the file and catches the error
         * an informs the implementing code of the error.
       */
            prepared = false;
            e.printStackTrace();
        } catch (IllegalStateException e) {
        /*
         * Catch the exception of an illegal state occurring within the media player object and catches the error
         * an informs the implementing code of the error.
       */
            prepared = false;
            e.printStackTrace();
        } catch (IOException e) {
        /*
         * Catch the exception of an input output error occurring from the code to a mediaplayer instance and catches the error
         * an informs the implementing code of the error.
       */
            prepared = false;
            e.printStackTrace();
        }
        if(leftHolder!=null) {
            seekTime.getSeekTimeLeft(leftHolder.mediaPlayer.getDuration(), leftHolder);
        }
        else {
            seekTime.getSeekTimeRight(rightHolder.mediaPlayer.getDuration(), rightHolder);
        }
        return prepared;
    }

    @Override
    //onPostExecute operation starts playback once the mediaPlayer instance has been prepared.
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d("Prepared", "//" + result);
    /*
      If the mediaPlayer is in a 'prepared' state then the media will be played and the
      playPause and initialStage flags are updated.
    */
        if (result) {
            if(leftHolder != null) {
                leftHolder.playPause = true;
                leftHolder.mediaPlayer.start();
                leftHolder.initialStage = false;
            }
            else{
                rightHolder.playPause = true;
                rightHolder.mediaPlayer.start();
                rightHolder.initialStage = false;
            }
        }
    }

    /*
      Developed the interface in the Player class as it relates the audio file to the seekbar. It
      reacts to the asynctask to initialise the seekbar. Implemented in the adapter class,
      {@link CustomMessagesConversationAdapter}.
    */
    public interface ISeekTime{
        public void getSeekTimeLeft(int time, CustomMessagesConversationAdapter.ViewHolderLeft leftHolder);
        public void getSeekTimeRight(int time, CustomMessagesConversationAdapter.ViewHolderRight rightHolder);

    }

}
