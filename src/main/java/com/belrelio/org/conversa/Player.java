package com.belrelio.org.conversa;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

class Player extends AsyncTask<String, Void, Boolean> {
    CustomMessagesConversationAdapter.ViewHolderLeft customView;
    CustomMessagesConversationAdapter.ViewHolderRight customView1;
    Context context;
    ISeekTime ins;
    MessageConversationsActivity activity;
    public Player(Context context, CustomMessagesConversationAdapter.ViewHolderLeft customView, CustomMessagesConversationAdapter ins) {
        this.activity = (MessageConversationsActivity) context;
        this.context = context;
        this.customView = customView;
        this.customView1 = null;
        this.ins = ins;
    }

    public Player(Context context, CustomMessagesConversationAdapter.ViewHolderRight customView1, CustomMessagesConversationAdapter ins) {
        this.activity = (MessageConversationsActivity) context;
        this.context = context;
        this.customView1 = customView1;
        this.ins = ins;
        this.customView = null;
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
            if(customView != null) {
                if (customView.initialStage || customView.playPause) {
                    customView.mediaPlayer.setDataSource(params[0]);
                    Log.d("URL", params[0]);
                    customView.mediaPlayer.prepare();
                }
                prepared = true;

                              /*
                 * Setting the completion listener for the Media player when the audio message has completed playing
                 * the the UI must reset to remove the stop icon and replace it with the play icon.
               */
                customView.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        customView.initialStage = true;
                        customView.playPause = false;
                        customView.playButton.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_media_play));
                        Log.d("MediaPlayer", "Ends");
                        customView.mediaPlayer.stop();
                        Log.d("MediaPlayer", "EndsAfter");
                        customView.mediaPlayer.reset();
                    }
                });
            }
            else {
                if (customView1.initialStage || customView1.playPause) {
                    customView1.mediaPlayer.setDataSource(params[0]);
                    Log.d("URL", params[0]);
                    customView1.mediaPlayer.prepare();
                }
                prepared = true;

                              /*
                 * Setting the completion listener for the Media player when the audio message has completed playing
                 * the the UI must reset to remove the stop icon and replace it with the play icon.
               */
                customView1.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        customView1.initialStage = true;
                        customView1.playPause = false;
                        customView1.playButton.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_media_play));
                        Log.d("MediaPlayer", "Ends");
                        customView1.mediaPlayer.stop();
                        Log.d("MediaPlayer", "EndsAfter");
                        customView1.mediaPlayer.reset();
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
        if(customView!=null) {
            ins.getSeekTimeLeft(customView.mediaPlayer.getDuration(), customView);
        }
        else {
            ins.getSeekTimeRight(customView1.mediaPlayer.getDuration(), customView1);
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
            if(customView != null) {
                customView.playPause = true;
                customView.mediaPlayer.start();
                customView.initialStage = false;
            }
            else{
                customView1.playPause = true;
                customView1.mediaPlayer.start();
                customView1.initialStage = false;
            }
        }
    }

    /*
      Developed the interface in the Player class as it relates the audio file to the seekbar. It
      reacts to the asynctask to initialise the seekbar. Implemented in the adapter class,
      {@link CustomMessagesConversationAdapter}.
    */
    public interface ISeekTime{
        public void getSeekTimeLeft(int time, CustomMessagesConversationAdapter.ViewHolderLeft customView);
        public void getSeekTimeRight(int time, CustomMessagesConversationAdapter.ViewHolderRight customView1);

    }

}
