/*
 * Checks the protocol helpers against a StandIn that is started fresh for each test and stopped
 * after it. The helpers covered are HTTP Basic and Digest answers from Nvr, XML parsing of device
 * and profile lists, ONVIF profile grouping over both media services, SDP codec parsing inside
 * RawRtspPlayer, and RTSP DESCRIBE probing. Most tests count entries in st.log, the requests the
 * StandIn records, so the order of calls within a test matters. The SDP checks reach private
 * methods and fields by reflection, so they depend on those exact names.
 */
package com.privivik.onesecure

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Setting
import standin.StandIn

/** The rules the jobs rest on, in Nvr, Onvif and the RTSP code. */
@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    /**
     * This is a var because the ONVIF test stops this StandIn and starts another with a different
     * Setting; stop() then tears down whichever one is current.
     */
    private var st: StandIn = Host.standIn()
    @After fun stop() = st.stop()

    /**
     * Fixed challenges with known expected responses: one MD5 challenge with qop auth, and one
     * switched to SHA-256 by algorithm=SHA-256. The cnonce and a nonce count of 1 are passed in so
     * the response is deterministic. The count must come out as eight hex digits (nc=00000001),
     * and opaque must be echoed unchanged.
     */
    @Test fun digestAnswersTheRfcExamples() {
        val md5 = Nvr.digestAuthorization("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", " +
            "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
            "GET", "/dir/index.html", "Mufasa", "Circle Of Life", "0a4f113b", 1)
        assertTrue(md5, md5.contains("response=\"6629fae49393a05397450978507c4ef1\""))
        assertTrue(md5.contains("nc=00000001") && md5.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""))
        // This challenge writes its qop list with a space after the comma ("auth, auth-int"),
        // unlike the first one.
        val sha = Nvr.digestAuthorization("Digest realm=\"http-auth@example.org\", qop=\"auth, auth-int\", algorithm=SHA-256, " +
            "nonce=\"7ypf/xlj9XXwfDPEoM4URrv/xwf94BcCAzFZH4GiTo0v\", opaque=\"FQhe/qaU925kfnzjCev0ciny7QMkPqMAFRtzCUYo5tdS\"",
            "GET", "/dir/index.html", "Mufasa", "Circle of Life", "f2/wE4q74E6zIJEtWaHKaf5wv/H5QzzpXusqGemxURZJ", 1)
        assertTrue(sha, sha.contains("response=\"753927fa0e85d155564e2e272a28d1802ca10daf4496794697cf8db5856cb6c1\""))
    }

    @Test fun theDefaultAuthAnswersOneChallengeWithTheSchemeAsked() {
        // One get logs two requests: the first is challenged, and the retry uses the scheme the
        // server asked for, which r.auth reports as basic here and digest for the hik kind.
        val nvr = Nvr(st.server("nvr"))
        val r = nvr.get(nvr.devicesPath())
        assertEquals(listOf(200, 2), listOf(r.code, st.log.count { it == "nvr GET /Media/Device/getDevice" }))
        assertEquals("basic", r.auth)
        assertEquals("digest", Nvr(st.server("hik")).get(Hik.DEVICE_INFO).auth)
        st.log.clear()
        // With a wrong password the retry happens once and its 401 is returned, so the cleared log
        // holds exactly two requests.
        val wrong = Nvr(st.server("hik").copy(password = "x")).get(Hik.DEVICE_INFO)
        assertEquals(listOf(401, 2), listOf(wrong.code, st.log.size))
        // Binding port 0 and closing the socket gives a port with nothing listening. The failed
        // connection yields code 0, and error starts with the exception's class name.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        val gone = Nvr(st.server("nvr").copy(httpPort = closed)).get("/")
        assertEquals(0, gone.code)
        assertTrue(gone.error!!.startsWith("ConnectException"))
    }

    /**
     * maxBytes cuts the live stream body at exactly 10 000 bytes. Without binary = true a snapshot
     * returns status 200 with an empty body; with it, the body starts with the JPEG start marker
     * FF D8.
     */
    @Test fun bodiesStopAtTheCapAndPicturesComeOnlyWhenAsked() {
        val nvr = Nvr(st.server("enr"))
        assertEquals(10_000, nvr.get(nvr.liveStreamPath(1, 1), maxBytes = 10_000).body.size)
        val head = nvr.get(nvr.snapshotPath(1))
        assertEquals(listOf(200, 0), listOf(head.code, head.body.size))
        val jpeg = nvr.get(nvr.snapshotPath(1), binary = true).body
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
    }

    /**
     * Devices come back ordered by ID: 7 is listed before 2 in the XML, but 2 comes first after
     * parsing. Missing optional fields take the Device defaults, and the entry with no ID is
     * dropped. Profile tokens keep the first ProfileToken per DeviceID: channel 1's later B is
     * ignored, and channel 2, which has no token, is absent.
     */
    @Test fun devicesAndProfileTokensAreParsed() {
        val d = Nvr.parseDevices("<DeviceList><Device><ID>7</ID><Name>Back</Name></Device><Device><ID>2</ID><Name>Front</Name>" +
            "<IP>10.0.0.9</IP><HTTPPort>81</HTTPPort><RTSPPort>8554</RTSPPort><User>u</User><Password>p</Password></Device>" +
            "<Device><Name>no id</Name></Device></DeviceList>")
        assertEquals(listOf(Device(2, "Front", "10.0.0.9", 81, 8554, "u", "p"), Device(7, "Back")), d)
        assertEquals(mapOf(1 to "A", 3 to "C"), Nvr.parseProfileTokens("<Channel><DeviceID>1</DeviceID><ProfileToken>A</ProfileToken></Channel>" +
            "<Channel><DeviceID>2</DeviceID></Channel><Channel><DeviceID>1</DeviceID><ProfileToken>B</ProfileToken></Channel>" +
            "<Channel><DeviceID>3</DeviceID><ProfileToken>C</ProfileToken></Channel>"))
    }

    /**
     * Runs once with Media2 and once with the older Media service; Onvif.usedMedia2 records which
     * one channels() used. Either way the three sources appear in the same order, and pixel counts
     * are width times height, for example 128 × 96 = 12 288 for the main profile and 64 × 48 = 3
     * 072 for the sub profile.
     */
    @Test fun onvifGroupsProfilesBySourceOnMedia2AndMedia() {
        for (media2 in listOf(true, false)) {
            st.stop(); st = Host.standIn(Setting(media2 = media2))
            val list = Onvif.channels(st.server("onvif"))
            assertEquals(media2, Onvif.usedMedia2)
            assertEquals(listOf("Door", "Garage", "Yard"), list.devices.map { it.name })
            val t1 = list.tokens[1]!!; val t2 = list.tokens[2]!!
            assertEquals(listOf("Profile_1", "Profile_1_sub", 128L * 96, 64L * 48, true),
                listOf(Onvif.mainToken(t1), Onvif.subToken(t1), Onvif.mainPixels(t1), Onvif.subPixels(t1), Onvif.hasPtz(t1)))
            assertFalse(Onvif.hasPtz(t2))
            // The URI carries the stored login and the StandIn's RTSP port; passing false selects
            // the sub profile, Profile_2_sub.
            assertEquals("rtsp://admin:secret@${st.host}:${st.rtsp["onvif"]}/onvif/Profile_2_sub", Onvif.streamUri(st.server("onvif"), t2, false))
        }
        // A wrong password makes login report ok = false, and for channel 3 streamUri with true
        // returns null.
        assertFalse(Onvif.login(st.server("onvif").copy(password = "x")).ok)
        assertNull(Onvif.streamUri(st.server("onvif"), Onvif.channels(st.server("onvif")).tokens[3]!!, true))
    }

    @Test fun onvifPasswordDigestOfAKnownNonce() {
        // The nonce is the 16 bytes 0 to 15 and the created time is fixed, so the expected digest
        // never changes.
        assertEquals("tk7RAGkbvgmqE5Lew2ls0vgo7w3=", Onvif.passwordDigest(ByteArray(16) { it.toByte() }, "2026-12-16T10:00:00Z", "secret"))
    }

    /**
     * Builds a RawRtspPlayer with no-op callbacks and invokes its private single-String methods by
     * name. extractVideoSection is given the SDP, and its result goes to parseVideoFormat; a null
     * result gives an empty list. ByteArray fields are turned into lists so that assertEquals
     * compares contents rather than identity.
     */
    private fun video(sdp: String): List<Any?> {
        val player = RawRtspPlayer(android.view.SurfaceView(org.robolectric.RuntimeEnvironment.getApplication()), {}, { _, _ -> }, {}, {})
        fun call(name: String, arg: Any?) = RawRtspPlayer::class.java.getDeclaredMethod(name, String::class.java)
            .apply { isAccessible = true }.invoke(player, arg)
        val info = call("parseVideoFormat", call("extractVideoSection", sdp)) ?: return emptyList()
        return listOf("pt", "isHevc", "vps", "sps", "pps").map { f ->
            info.javaClass.getDeclaredField(f).apply { isAccessible = true }.get(info).let { if (it is ByteArray) it.toList() else it } }
    }

    /**
     * The audio section and JPEG payload 96 are passed over, so H264 payload 97 is chosen, with
     * SPS and PPS taken from sprop-parameter-sets. For H265 the three sprop fields give VPS, SPS
     * and PPS. A video section offering only JPEG yields no format.
     */
    @Test fun sdpGivesTheCodecAndItsParameterSets() {
        assertEquals(listOf(97, false, null, listOf<Byte>(0x67, 0x42), listOf<Byte>(0x68, 0x01)), video(
            "v=0\nm=audio 0 RTP/AVP 0\na=rtpmap:0 PCMU/8000\nm=video 0 RTP/AVP 96 97\na=rtpmap:96 JPEG/90000\n" +
                "a=rtpmap:97 H264/90000\na=fmtp:97 packetization-mode=1;sprop-parameter-sets=Z0I=,aAE=\na=control:trackID=1\n"))
        assertEquals(listOf(96, true, listOf<Byte>(0x40, 0x01), listOf<Byte>(0x42, 0x01), listOf<Byte>(0x44, 0x01)), video(
            "v=0\nm=video 0 RTP/AVP 96\na=rtpmap:96 H265/90000\na=fmtp:96 sprop-vps=QAE=; sprop-sps=QgE=; sprop-pps=RAE=\n"))
        assertEquals(emptyList<Any>(), video("v=0\nm=video 0 RTP/AVP 26\na=rtpmap:26 JPEG/90000\n"))
    }

    /**
     * The first DESCRIBE is challenged and the second carries the Digest answer, so two are
     * logged; a wrong password ends in a 401 line. hide() replaces user:password with *** but
     * leaves an @ that appears only in the path untouched.
     */
    @Test fun rtspProbeAnswersOneDigestChallengeAndHidesOnlyTheLogin() {
        val url = "rtsp://admin:secret@${st.host}:${st.rtsp["rtsp"]}/live/main"
        assertTrue(RtspProbe.describe(url).startsWith("RTSP/1.0 200 OK  |  m=video 0 RTP/AVP 96  a=rtpmap:96 H264/90000"))
        assertEquals(2, st.log.count { it.startsWith("rtsp RTSP DESCRIBE") })
        assertTrue(RtspProbe.describe(url.replace("secret", "x")).startsWith("RTSP/1.0 401"))
        assertEquals("rtsp://***@h:1/a?b=c", RtspProbe.hide("rtsp://u:p@h:1/a?b=c"))
        assertEquals("rtsp://h:1/a@b", RtspProbe.hide("rtsp://h:1/a@b"))
    }
}
