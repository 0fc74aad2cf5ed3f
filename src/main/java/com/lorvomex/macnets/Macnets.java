/*
 * Runs a tunnel login in the background and reports the outcome to a listener. login stores the
 * context and listener in the singleton, then starts a UserLoginTask. That task first stops any
 * running tunnel and starts a new one. It then polls PgTunnel's status code every two seconds
 * while the code reads as requesting or logged-out, calling connecting on each pass. When polling
 * ends, the final code goes to success if it is 0, and otherwise to error with the LoginStatus
 * message for that code.
 */
package com.lorvomex.macnets;

import android.content.Context;
import android.os.AsyncTask;

public class Macnets  {

    private static final Macnets ourInstance = new Macnets();

    private AsyncTask mAuthTask;
    public static Macnets getInstance() {
        return ourInstance;
    }

    private Macnets() {
    }

    public void init(){
    }

    private Context mContext;
    /**
     * mContext and onMacnetsLoginListener are read from the outer instance at use time, so a
     * second login call replaces the listener seen by a task already running.
     */
    private OnMacnetsLoginListener onMacnetsLoginListener;
    /**
     * @param context
     * @param id 用户ID
     * @param domain 域名
     * @param password 密码
     * @param macAddress mac地址
     * @param listener
     */
    public void login(Context context, String id, String domain, String password, String macAddress, OnMacnetsLoginListener listener){

        this.mContext = context;
        this.onMacnetsLoginListener = listener;
        mAuthTask = new UserLoginTask(id,domain,password,macAddress);
        mAuthTask.execute();


    }

    public void stop(){
        PgTunnel.getInstance().stop();
    }



    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Object, Object, Integer> {
        String loginId;
        String domain;
        String password;
        String macAddress;

        UserLoginTask(String loginId, String domain,String password, String macAddress) {
            this.loginId = loginId;
            this.domain = domain;
            this.password = password;
            this.macAddress = macAddress;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PgTunnel.getInstance().stop();

        }

        @Override
        protected Integer doInBackground(Object... params) {
            PgTunnel.getInstance().startTunnel(mContext,loginId,domain,password,macAddress);

            // The loop exits on any other code, including failures such as timeout or bad
            // password, so only codes 16 and 11 keep the task polling; connecting is therefore
            // invoked on the background thread.
            while(LoginStatus.PG_TUNNEL_STA_LOGIN_REQUESTING.getCode() == PgTunnel.getInstance().getLoginStatusCode()
                    || LoginStatus.PG_TUNNEL_STA_LOGIN_LOGOUTED.getCode() == PgTunnel.getInstance().getLoginStatusCode()) {
                if(onMacnetsLoginListener != null){
                    onMacnetsLoginListener.connecting();
                }
                PgTunnel.getInstance().getLoginStatusCode();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return PgTunnel.getInstance().getLoginStatusCode();
        }

        @Override
        protected void onPostExecute(final Integer status) {
            mAuthTask = null;

            // status is unboxed for the comparison; for example, a final code of 19 goes to error
            // with the bad-username message.
            if( status == LoginStatus.PG_TUNNEL_STA_LOGIN_SUCCESS.getCode()){
                if(onMacnetsLoginListener != null){
                    onMacnetsLoginListener.success();
                }
            }else{
                if(onMacnetsLoginListener != null){
                    onMacnetsLoginListener.error(LoginStatus.getMessage(status));
                }
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }


    public interface OnMacnetsLoginListener{
        void connecting();
        void success();
        void error(String message);
    }

}
