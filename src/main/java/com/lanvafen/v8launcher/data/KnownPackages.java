/*
 * Gathers package names into plain string arrays grouped by kind of app: tools, reading, media,
 * social, shopping, travel, lifestyle, themes, games, system and app stores. Each kind is spread
 * over one or more numbered arrays. The class has only fields and no methods, so the rule for
 * matching an app against them lives with the code that reads them. Every field is public, static
 * and not final, so any class can read one directly, and a reassignment or a changed element is
 * seen by every reader for the life of the process.
 */
package com.lanvafen.v8launcher.data;

/**
 * Well-known package names per kind of app; AppCategory files an app into the folder of the list
 * its package appears in.
 */
public class KnownPackages {
	// tools: clocks, calculators and calendars; office and notes; files and cleaners; security and
	// connectivity
	public static String[] toolPackages1 = { "com.google.android.deskclock", "com.android.deskclock",
			"com.google.android.calculator", "com.android.calculator2", "com.google.android.calendar",
			"com.android.calendar", "com.sec.android.app.popupcalculator", "com.sec.android.app.clockpackage",
			"com.google.android.apps.translate" };
	/**
	 * Office suites, notes, documents, cloud storage and mail. The stock com.android.email sits
	 * beside a store mail app, so mail lands among the tools whichever of the two a device has.
	 */
	public static String[] toolPackages2 = { "com.google.android.keep", "com.google.android.apps.docs",
			"com.google.android.apps.docs.editors.docs", "com.google.android.apps.docs.editors.sheets",
			"com.microsoft.office.word", "com.microsoft.office.excel", "com.microsoft.office.outlook",
			"com.adobe.reader", "com.evernote", "com.dropbox.android", "com.microsoft.skydrive",
			"com.google.android.gm", "com.android.email" };
	/**
	 * File managers, the platform's document and download screens, storage cleaners and a barcode
	 * scanner. The two com.android entries are system screens rather than store apps.
	 */
	public static String[] toolPackages3 = { "com.google.android.apps.nbu.files", "com.estrongs.android.pop",
			"com.lenovo.anyshare.gps", "com.cleanmaster.mguard", "com.piriform.ccleaner",
			"com.android.documentsui", "com.android.providers.downloads.ui", "com.google.zxing.client.android" };
	/**
	 * Security, remote access, connection speed-test and authenticator apps, which complete the
	 * tool kind.
	 */
	public static String[] toolPackages4 = { "com.avast.android.mobilesecurity", "com.antivirus",
			"com.lookout", "com.kms.free", "com.teamviewer.teamviewer.market.mobile",
			"org.zwanoo.android.speedtest", "com.google.android.apps.authenticator2" };

	// reading: books, news, reference, learning
	public static String[] readingPackages1 = { "com.amazon.kindle", "com.google.android.apps.books",
			"com.wattpad", "com.audible.application", "com.scribd.app.reader0" };
	/**
	 * News and magazine readers.
	 */
	public static String[] readingPackages2 = { "com.google.android.apps.magazines", "flipboard.app",
			"bbc.mobile.news.ww", "com.cnn.mobile.android.phone", "com.nytimes.android", "com.medium.reader" };
	/**
	 * Reference and learning apps: an encyclopedia, questions and answers, language learning and
	 * dictionaries.
	 */
	public static String[] readingPackages3 = { "org.wikipedia", "com.quora.android", "com.duolingo",
			"com.merriamwebster", "com.dictionary" };
	/**
	 * Search, podcasts and a discussion forum, which make up the rest of the reading kind.
	 */
	public static String[] readingPackages4 = { "com.microsoft.bing", "com.google.android.apps.podcasts",
			"com.reddit.frontpage" };

	// media: video, music, photos, editors
	public static String[] mediaPackages1 = { "com.google.android.youtube", "com.netflix.mediaclient",
			"com.amazon.avod.thirdpartyclient", "com.hulu.plus", "tv.twitch.android.app",
			"com.google.android.videos", "com.vimeo.android.videoapp" };
	/**
	 * Music streaming, song recognition and other audio apps.
	 */
	public static String[] mediaPackages2 = { "com.spotify.music", "com.google.android.music",
			"com.google.android.apps.youtube.music", "com.soundcloud.android", "com.pandora.android",
			"com.shazam.android", "deezer.android.app" };
	/**
	 * Local video players, galleries and cameras. Both the com.android and the com.google.android
	 * names of the built-in camera and gallery appear, so either naming is covered.
	 */
	public static String[] mediaPackages3 = { "org.videolan.vlc", "com.mxtech.videoplayer.ad",
			"com.google.android.apps.photos", "com.sec.android.gallery3d", "com.android.gallery3d",
			"com.google.android.GoogleCamera", "com.android.camera2" };
	/**
	 * Photo and video editors.
	 */
	public static String[] mediaPackages4 = { "com.niksoftware.snapseed", "com.adobe.lrmobile",
			"com.picsart.studio", "com.camerasideas.instashot", "com.lemon.lvoverseas" };

	// social: networks, messengers, calls
	public static String[] socialPackages1 = { "com.facebook.katana", "com.facebook.lite",
			"com.instagram.android", "com.twitter.android", "com.snapchat.android", "com.pinterest",
			"com.linkedin.android", "com.tumblr", "com.zhiliaoapp.musically", "com.sina.weibo" };
	/**
	 * Messaging apps; each entry is a separate full package name, even where two come from the
	 * same developer.
	 */
	public static String[] socialPackages2 = { "com.whatsapp", "com.facebook.orca", "org.telegram.messenger",
			"jp.naver.line.android", "com.viber.voip", "com.tencent.mm", "com.tencent.mobileqq",
			"com.kakao.talk", "com.discord", "com.imo.android.imoim" };
	/**
	 * Voice calling, video calling and meeting apps.
	 */
	public static String[] socialPackages3 = { "com.skype.raider", "us.zoom.videomeetings",
			"com.google.android.apps.tachyon", "com.microsoft.teams", "com.google.android.talk",
			"com.google.android.apps.plus" };

	// shopping
	public static String[] shoppingPackages1 = { "com.amazon.mShop.android.shopping", "com.ebay.mobile",
			"com.alibaba.aliexpresshd", "com.contextlogic.wish", "com.etsy.android", "com.walmart.android" };
	/**
	 * Regional marketplaces, kept apart from the general stores in the first shopping array.
	 */
	public static String[] shoppingPackages2 = { "com.taobao.taobao", "com.tmall.wireless",
			"com.jingdong.app.mall", "com.flipkart.android", "com.lazada.android", "com.mercadolibre" };
	/**
	 * Fashion, retail and deal apps.
	 */
	public static String[] shoppingPackages3 = { "com.zzkko", "com.myntra.android", "com.target.ui",
			"com.groupon" };

	// travel: maps, rides, bookings
	public static String[] travelPackages1 = { "com.google.android.apps.maps", "com.waze",
			"com.here.app.maps", "com.citymapper.app.release" };
	/**
	 * Ride-hailing apps. The ride package here and the food-delivery package in lifestylePackages1
	 * share a prefix, but they are two distinct full names.
	 */
	public static String[] travelPackages2 = { "com.ubercab", "me.lyft.android", "com.grabtaxi.passenger",
			"com.olacabs.customer", "com.sdu.didi.psnger" };
	/**
	 * Hotel, flight and travel-booking apps.
	 */
	public static String[] travelPackages3 = { "com.booking", "com.airbnb.android", "com.tripadvisor.tripadvisor",
			"com.expedia.bookings", "com.kayak.android", "net.skyscanner.android.main", "com.trivago",
			"com.agoda.mobile.consumer", "ctrip.english" };

	// lifestyle: food, fitness, dating, payments, weather
	public static String[] lifestylePackages1 = { "com.ubercab.eats", "com.dd.doordash", "com.grubhub.android",
			"com.yelp.android", "com.starbucks.mobilecard", "in.swiggy.android", "com.application.zomato" };
	/**
	 * Fitness, running and meditation apps, including the platform's own fitness app.
	 */
	public static String[] lifestylePackages2 = { "com.google.android.apps.fitness", "com.myfitnesspal.android",
			"com.strava", "com.fitbit.FitbitMobile", "com.nike.plusgps", "com.calm.android",
			"com.getsomeheadspace.android" };
	/**
	 * Dating and payment apps, including the platform wallet.
	 */
	public static String[] lifestylePackages3 = { "com.tinder", "com.bumble.app", "com.paypal.android.p2pmobile",
			"com.venmo", "com.squareup.cash", "com.google.android.apps.walletnfcrel" };
	/**
	 * Weather apps and a phone maker's health app.
	 */
	public static String[] lifestylePackages4 = { "com.weather.Weather", "com.accuweather.android",
			"com.sec.android.app.shealth" };

	// themes and wallpapers
	public static String[] themePackages1 = { "com.samsung.android.themestore", "com.huawei.android.thememanager",
			"com.android.thememanager" };
	/**
	 * Wallpaper apps, kept apart from the theme stores in themePackages1.
	 */
	public static String[] themePackages2 = { "com.google.android.apps.wallpaper", "net.zedge.android",
			"com.backdrops.wallpapers" };

	// games
	public static String[] gamePackages1 = { "com.king.candycrushsaga", "com.supercell.clashofclans",
			"com.supercell.clashroyale", "com.rovio.angrybirds", "com.kiloo.subwaysurf", "com.imangi.templerun2",
			"com.halfbrick.fruitninjafree", "com.outfit7.mytalkingtomfree", "com.miniclip.eightballpool" };
	/**
	 * Larger or online games, plus the platform's games hub.
	 */
	public static String[] gamePackages2 = { "com.mojang.minecraftpe", "com.roblox.client", "com.tencent.ig",
			"com.dts.freefireth", "com.activision.callofduty.shooter", "com.innersloth.spacemafia",
			"com.google.android.play.games" };

	// system
	public static String[] systemPackages1 = { "com.android.settings", "com.google.android.gms",
			"com.android.stk", "com.android.soundrecorder", "com.android.fmradio" };
	/**
	 * Search, the assistant and web browsers.
	 */
	public static String[] systemPackages2 = { "com.google.android.googlequicksearchbox",
			"com.google.android.apps.googleassistant", "com.android.chrome", "com.sec.android.app.sbrowser" };

	// app stores
	public static String[] marketPackages = { "com.android.vending", "com.amazon.venezia",
			"com.sec.android.app.samsungapps", "com.huawei.appmarket", "com.xiaomi.market", "com.aptoide.pt" };
}
