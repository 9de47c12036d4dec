package com.weltetia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SFBootReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	SFWelteTiaActivity.ShowNotification(context, "Dont forget to play the bait", false, true);
        
    }
    
}
