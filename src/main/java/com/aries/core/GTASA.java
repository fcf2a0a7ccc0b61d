/*
 * Passes launch settings from the starting Intent into native code through JNI setters, then hands
 * over to WarMedia's lifecycle. The static initializer loads the native libraries when the class
 * is first used, so they are loaded before applyLaunchIntent can call any native method. onCreate
 * runs applyLaunchIntent once per instance, before super.onCreate, and the other overrides only
 * log and delegate to the parent.
 */
package com.aries.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.wardrumstudios.utils.WarMedia;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class GTASA extends WarMedia {

	public boolean launchHandled = false;

	/**
	 * Needs both address and uuid; if either is missing or cannot be encoded, only
	 * setClientIp(null) runs and no other setter is called. Port defaults to 7777 and both
	 * versions to 0 when their extras are absent.
	 */
	public final void applyLaunchIntent() {
		Intent launchIntent = getIntent();
		if (launchIntent == null) {
			setClientIp(null);
			return;
		}

		String ip = launchIntent.getStringExtra("address");
		int port = launchIntent.getIntExtra("port", 7777);
		int launcherVer = launchIntent.getIntExtra("launcher_version", 0);
		int modpackVer = launchIntent.getIntExtra("modpack_version", 0);
		String uuid = launchIntent.getStringExtra("uuid");

		if (ip == null || uuid == null) {
			setClientIp(null);
			return;
		}

		byte[] ipBytes;
		byte[] uuidBytes;
		try {
			// Both strings reach native code as byte arrays in the windows-1251 encoding.
			ipBytes = ip.getBytes("windows-1251");
			uuidBytes = uuid.getBytes("windows-1251");
		} catch (UnsupportedEncodingException e) {
			setClientIp(null);
			return;
		}

		if (ipBytes == null || uuidBytes == null) {
			setClientIp(null);
			return;
		}

		setClientIp(ipBytes);
		setClientUuid(uuidBytes);
		setClientPort(port);
		setClientLauncherVersion(launcherVer);
		setClientModpackVersion(modpackVer);

		String revision = "4.0";

		// split takes a regex, so the separators are quoted; an unquoted "." matches every
		// character, would leave an empty array and make index 0 throw. "4.0" gives ["4.0"], then
		// ["4", "0"], so the major version sent is 4.
		String[] revisionParts = revision.split(Pattern.quote("-"));

		String[] majorParts = revisionParts[0].split(Pattern.quote("."));

		setClientMajorVersion(Integer.parseInt(majorParts[0]));
		setClientMinorVersion(0);

		isAPAKAndLibSame(2);
	}

	public final native void setClientIp(byte[] ip);
	public final native void setClientPort(int port);
	public final native void setClientLauncherVersion(int version);
	public final native void setClientModpackVersion(int version);
	public final native void setClientMajorVersion(int version);
	public final native void setClientMinorVersion(int version);
	public final native void setClientUuid(byte[] uuid);
	public final native boolean isAPAKAndLibSame(int mode);

	public static String vmVersion;
	
	@Override
	public boolean ServiceAppCommand(String command, String parameter)
	{
		return false;
	}

	@Override
	public int ServiceAppCommandValue(String command, String parameter)
	{
		return 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (!launchHandled) {
			applyLaunchIntent();
			launchHandled = true;
		}
		System.out.println("GTASA onCreate");
		// Both flags are set before super.onCreate, so they are already in place when the parent's
		// onCreate runs.
		wantsMultitouch = true;
		wantsAccelerometer = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		System.out.println("GTASA onDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause()
	{
		System.out.println("GTASA onPause");
		super.onPause();
	}
	
	@Override
	public void onRestart()
	{
		System.out.println("GTASA onRestart");
		super.onRestart();
	}
	
	@Override
	public void onResume()
	{
		System.out.println("GTASA onResume");
		super.onResume();
	}	
	
	@Override
	public void onStart()
	{
		System.out.println("GTASA onStart");
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		System.out.println("GTASA onStop");
		super.onStop();
	}
	
	static
	{
		System.out.println("**** Loading SO's");
		// A failure to load ImmEmulatorJ is caught and ignored. GTASA and samp are loaded outside
		// the try, so if either is missing, class initialization fails.
		try {
			vmVersion = System.getProperty("java.vm.version");
			System.out.println("vmVersion " + vmVersion);
			System.loadLibrary("ImmEmulatorJ");
		}
		catch(ExceptionInInitializerError | UnsatisfiedLinkError e) {}

		System.loadLibrary("GTASA");
		System.loadLibrary("samp");
	}

}
