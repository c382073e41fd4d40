package com.quabevik.cache;

/**
 * 用于手机屏幕自适应，按屏幕像素选择设计基准尺寸。
 */
public final class ScreenMetrics
{
	/**
	 * 屏幕宽度（像素）
	 */
	public static int screenWidth;

	/**
	 * 屏幕高度（像素）
	 */
	public static int screenHeight;

	/**
	 * 横幅的设计高度
	 */
	public static int bannerHeight = 100;

	/**
	 * 设计尺寸高度。
	 */
	public static int designHeight = 960;
	/**
	 * 设计尺寸宽度。
	 */
	public static int designWidth = 640;

	/**
	 * 按设计宽度将尺寸换算为当前屏幕的像素
	 */
	public static int dpToPx(int dp)
	{
		// Integer scaling against designWidth, truncated. With dp 64, screenWidth 720 and
		// designWidth 640: 64*10*720/640 = 720, then /10 gives 72.
		return (dp * 10 * screenWidth / designWidth) / 10;
	}

	/**
	 * 按照屏幕像素判断屏幕类型，同时设置{@link #designWidth}和{@link #bannerHeight}。
	 * 
	 */
	public static int detectScreenType()
	{
		// Portrait returns codes 11–13 and landscape 18–20. Landscape compares the width
		// against the landscape widths 1920 and 1280. setScreenType maps the same codes
		// back.
		if(screenWidth < screenHeight)
		{
			if(screenWidth >= 1080)
			{
				/* 1080×1920 */
				designWidth = 1080;
				bannerHeight = 160;
				return 13;
			}
			else
			{
				if(screenWidth >= 720)
				{
					/* 720×1280 */
					designWidth = 720;
					bannerHeight = 110;
					return 12;
				}
				else
				{
					/* 480×854 */
					designWidth = 480;
					bannerHeight = 75;
					return 11;
				}
			}
		}
		else
		{
			if(screenWidth >= 1920)
			{
				/* 1920×1080 */
				designWidth = 1920;
				bannerHeight = 128;
				return 20;
			}
			else
			{
				if(screenWidth >= 1280)
				{
					/* 1280×720 */
					designWidth = 1280;
					bannerHeight = 85;
					return 19;
				}
				else
				{
					/* 854×480 */
					designWidth = 854;
					bannerHeight = 57;
					return 18;
				}
			}
		}
	}

	/**
	 * 设置屏幕类型
	 */
	public static void setScreenType(int screenType)
	{
		// Mirrors detectScreenType's codes. Unknown codes leave designWidth and bannerHeight
		// unchanged.
		switch(screenType)
		{
			case 13:
				/* 1080×1920 */
				designWidth = 1080;
				bannerHeight = 160;
				break;
			case 12:
				/* 720×1280 */
				designWidth = 720;
				bannerHeight = 110;
				break;
			case 11:
				/* 480×854 */
				designWidth = 480;
				bannerHeight = 75;
				break;
			case 20:
				/* 1920×1080 */
				designWidth = 1920;
				bannerHeight = 128;
				break;
			case 19:
				/* 1280×720 */
				designWidth = 1280;
				bannerHeight = 85;
				break;

			case 18:
				/* 854×480 */
				designWidth = 854;
				bannerHeight = 57;
			default:
				break;
		}
	}

	/**
	 * 根据屏幕像素设置设计基准尺寸的宽度和高度
	 * 
	 * @return 对应的尺寸档位
	 */
	public static int chooseDesignSize()
	{
		// Sets width and height but not bannerHeight. Codes 1/4/6 are the same for both
		// orientations.
		if(screenWidth < screenHeight)
		{
			if(screenWidth >= 1080)
			{
				/* 1080×1920 */
				designWidth = 1080;
				designHeight = 1920;
				return 6;
			}
			else
			{
				if(screenWidth >= 720)
				{
					/* 720×1280 */
					designWidth = 720;
					designHeight = 1280;
					return 4;
				}
				else
				{
					/* 480×854 */
					designWidth = 480;
					designHeight = 854;
					return 1;
				}
			}
		}
		else
		{
			if(screenWidth >= 1920)
			{
				/* 1920×1080 */
				designWidth = 1920;
				designHeight = 1080;
				return 6;
			}
			else
			{
				if(screenWidth >= 1280)
				{
					/* 1280×720 */
					designWidth = 1280;
					designHeight = 720;
					return 4;
				}
				else
				{
					/* 854×480 */
					designWidth = 854;
					designHeight = 480;
					return 1;
				}
			}
		}
	}

	/**
	 * 检测当前屏幕是否正处于竖屏状态
	 * 
	 */
	public static boolean isPortrait()
	{
		return screenWidth < screenHeight;
	}
}
