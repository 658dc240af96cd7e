/*
 * Exposes the SDK as static calls that all go through one stored context. A caller first passes an
 * Activity or Service to initZalbevoContext, which stores it in appContext and creates the
 * ZalbevoConnectManager instance. Every other method reads appContext, so it must be called first.
 * Currency, ad-count, spend, give and online-parameter requests are checked here and passed to the
 * manager, and any exception thrown while sending becomes the listener's failure callback.
 * setTotalMoney reaches a target balance by chaining getTotalMoney with giveMoney or spendMoney.
 * Update checks are gated by the updateOnlyWifi flag.
 */
package com.zalbevo;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * SDK API.
 */
public final class Zalbevo {
    
    /**
     * These package-private statics are shared with other classes in com.zalbevo. Within this
     * class only appContext is assigned, and only appContext and updateUrl are read.
     */
    static String currencyName = "";
    static Context appContext;
    static String updateUrl;
    static long totalMoney = -1;
    static long adAmount = 0;
    /**
     * Defaults to false, so update checks run on any network until setUpdateOnlyWifi(true) is
     * called.
     */
    private static boolean updateOnlyWifi;

    
    /**
     * Every member is static, so the class is never instantiated.
     */
    private Zalbevo() {
        
    }
    /**
     * call it when start activity<br>
     * for example:<br>
     *      protected void onCreate(Bundle savedInstanceState) {<br>
     *         super.onCreate(savedInstanceState);<br>
     *         Zalbevo.initZalbevoContext(this);<br>
     *         }<br>
     * @param context
     *            Activity context
     */
    public static void initZalbevoContext(Activity context) {
        // Each call replaces the stored context, so the last Activity or Service to initialize
        // wins, and it stays referenced from this static field.
        appContext = context;
        // Called for its side effect of creating the manager with this context; the returned
        // instance is discarded.
        ZalbevoConnectManager.getInstance(appContext);
    }
    /**
     * call it when start service
     * @param context Service context
     */
    public static void initZalbevoContext(Service context) {
        appContext = context;
        ZalbevoConnectManager.getInstance(appContext);
    }
    
    /**
     * Launch the Offer Wall
     */
    public static void showOffers() {
        Intent intent = new Intent(appContext, ZalbevoOfferActivity.class);
        // A Service has no task of its own, so starting an Activity from it needs
        // FLAG_ACTIVITY_NEW_TASK. setFlags replaces any other flags on the intent.
        if (appContext instanceof Service) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        appContext.startActivity(intent);
    }
    
    /**
     * Queries the user's virtual currency
     * 
     * @param getTotalMoneyListener Asynchronous callback
     */
    public static void getTotalMoney(GetTotalMoneyListener getTotalMoneyListener) {
        // A null listener leaves nowhere to report a result, so the call is silently ignored.
        if (getTotalMoneyListener == null){
            return;
        }
        try {
            long start = System.currentTimeMillis();
            ZalbevoConnectManager.getInstance(appContext).getTotalMoney(getTotalMoneyListener);
            // Measures only how long the manager call takes to return. That is not necessarily the
            // time until the listener fires.
            ZalbevoLog.info("Zalbevo", "getTotalMoney",System.currentTimeMillis() - start+"----getTotalMoney");
        } catch (Exception e) {
            // Only exceptions thrown synchronously by getInstance or the request reach this catch.
            // They are reported as their toString text.
            getTotalMoneyListener.getTotalMoneyFailed(e.toString());
        }
    }
    

    /**
     * get Ad amount
     * @param getADAcountListener
     */
    public static void getAdAmount(GetADAcountListener getADAcountListener){
        if (getADAcountListener == null){
            return;
        }
        try {
            ZalbevoConnectManager.getInstance(appContext).getAdAccount(
                    getADAcountListener);
        } catch (Exception e) {
            getADAcountListener.getADAcountFailed(e.toString());
        }
    }
    
    /**
     * spend user's virtual currency
     * 
     * @param number the amount to spend
     * @param spendMoneyListener Asynchronous callback
     */
    public static void spendMoney(int number,
            SpendMoneyListener spendMoneyListener) {
        if (spendMoneyListener == null){
            return;
        }
        // Zero and negative amounts fail immediately, without contacting the manager.
        if (number <=0){
            spendMoneyListener.spendMoneyFailed("the number can not <= 0");
            return;
        }
        try {
            ZalbevoConnectManager.getInstance(appContext).spendMoney(number,
                    spendMoneyListener);
        } catch (Exception e) {
            spendMoneyListener.spendMoneyFailed(e.toString());
        }
    }
    
    /**
     * add user's virtual currency
     * 
     * @param number  the amount to give
     * @param giveMoneyListener Asynchronous callback
     */
    public static void giveMoney(int number, GiveMoneyListener giveMoneyListener) {
        if (giveMoneyListener == null){
            return;
        }
        if (number <=0){
            giveMoneyListener.giveMoneyFailed("the number can not <= 0");
            return;
        }
        try {
            ZalbevoConnectManager.getInstance(appContext).giveMoney(number,
                    giveMoneyListener);
        } catch (Exception e) {
            giveMoneyListener.giveMoneyFailed(e.toString());
        }
    }
    
    /**
     * set user's virtual currency
     * 
     * @param number the final amount 
     * @param setTotalMoneyListener Asynchronous callback
     */
    public static void setTotalMoney(final int number,
            final SetTotalMoneyListener setTotalMoneyListener) {
        if (setTotalMoneyListener == null){
            return;
        }
        // Zero is rejected too, so this method can never set the balance to 0.
        if (number <=0){
            setTotalMoneyListener.setTotalMoneyFailed("the number can not <= 0");
            return;
        }
        try {
            // Reads the current balance first, then adjusts it by the difference in whichever
            // direction is needed.
            Zalbevo.getTotalMoney(new GetTotalMoneyListener() {
                
                @Override
                public void getTotalMoneySuccessed(final String name,
                        final long amount) {
                    // Balances beyond int range are truncated by this cast before the comparison.
                    int money = (int) amount;
                    // The three ifs are mutually exclusive, so exactly one branch reports the
                    // result. Example: target 100, current 70 gives giveMoney(30).
                    if (number > money) {
                        Zalbevo.giveMoney(number - money, new GiveMoneyListener() {
                            
                            @Override
                            public void giveMoneySuccess(long amount) {
                                // Reports the amount from giveMoneySuccess, which shadows the
                                // outer amount, paired with the currency name from the balance
                                // query.
                                setTotalMoneyListener.setTotalMoneySuccessed(
                                        name, amount);
                            }
                            
                            @Override
                            public void giveMoneyFailed(String error) {
                                setTotalMoneyListener.setTotalMoneyFailed(error);
                            }
                        });
                    }
                    
                    // The balance already equals the target, so no request is sent and the queried
                    // amount is reported.
                    if (money == number) {
                        setTotalMoneyListener
                                .setTotalMoneySuccessed(name, amount);
                    }
                    
                    if (money > number) {
                        // Example: current 120, target 100 gives spendMoney(20).
                        Zalbevo.spendMoney(money - number, new SpendMoneyListener() {
                            
                            @Override
                            public void spendMoneySuccess(long amount) {
                                setTotalMoneyListener.setTotalMoneySuccessed(
                                        name, amount);
                            }
                            
                            @Override
                            public void spendMoneyFailed(String error) {
                                setTotalMoneyListener.setTotalMoneyFailed(error);
                            }
                        });
                    }
                    
                }
                
                @Override
                public void getTotalMoneyFailed(String error) {
                    setTotalMoneyListener.setTotalMoneyFailed(error);
                }
            });
            
        } catch (Exception e) {
            setTotalMoneyListener.setTotalMoneyFailed(e.toString());
        }
        
    }
    
    /**
     * get online param
     * @param key
     * @param getOnlineParamsListener
     */
    public static void getOnlineParams(String key,GetOnlineParamsListener getOnlineParamsListener){
        if (getOnlineParamsListener == null){
            return;
        }
        // The key is trimmed before the check, so whitespace-only keys fail as well.
        if (key == null || key.trim().equals("")){
            getOnlineParamsListener.getOnlineParamsFailed("自定义参数名称为空");
            return;
        }
        try {
            ZalbevoConnectManager.getInstance(appContext).getOnlineParams(key, getOnlineParamsListener);
        } catch (Exception e) {
            getOnlineParamsListener.getOnlineParamsFailed(e.toString());
        }
    }
    
    /**
     * get online param
     * @param key
     * @return String
     */
    public static String getOnlineParams(String key){
        if (key == null || key.trim().equals("")){
            // This synchronous form returns the error text itself as the result, as the same
            // String type a real parameter value has.
            return "自定义参数名称为空";
        }
        try {
            return ZalbevoConnectManager.getInstance(appContext).getOnlineParam(key);
        } catch (Exception e) {
            return e.toString();
        }
        
    }
    
    /**
     * get update message
     * @param getUpdateMessageListener
     */
    public static void getUpdateMessage(GetUpdateMessageListener getUpdateMessageListener){
        if (getUpdateMessageListener == null){
            return;
        }
        try {
           //check net type:WIFI
           if(isUpdateOnlyWifi()){
               if (ZalbevoConnectManager.getNetworkType(appContext).equalsIgnoreCase("WIFI")){
                   ZalbevoConnectManager.getInstance(appContext).getUpdateMessage(getUpdateMessageListener);
               }else{
                   getUpdateMessageListener.getGetUpdateMessageFailed("net is not WIFI");
               }
           }else{
            ZalbevoConnectManager.getInstance(appContext).getUpdateMessage(getUpdateMessageListener);
           }
        } catch (Exception e) {
            getUpdateMessageListener.getGetUpdateMessageFailed(e.toString());
        }
        
    }
    
    public static void autoUpdate(){
        // Passes appContext and the package-level updateUrl to MethodUtils.checkUpdate.
        MethodUtils.checkUpdate(appContext, updateUrl);
    }

    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
        Zalbevo.updateOnlyWifi = updateOnlyWifi;
    }

    public static boolean isUpdateOnlyWifi() {
        return updateOnlyWifi;
    }
    
}
