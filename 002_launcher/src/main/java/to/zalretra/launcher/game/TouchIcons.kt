/*
 * Turns named glyph descriptions into android.graphics.Path objects. Each entry of RUNS is a
 * string of letter triples. path parses one name's string into grid-unit rectangles the first time
 * that name is asked for and caches the result, and names exposes the known glyph names.
 */
package to.zalretra.launcher.game

import android.graphics.Path

/**
 * Glyphs for touch buttons, each a run of one-cell-high rectangles on a [GRID]x[GRID] grid: three letters
 * a rectangle (x, y, width), each counted from 'a' as 0.
 */
object TouchIcons {

    /** The grid every run of rectangles is set in. */
    const val GRID = 16

    /**
     * Each value is read three characters at a time as x, y and width. Since 'a' maps to 0, the
     * letters a to q cover 0 to 16, so a rectangle can start at column 0 and span all 16 cells.
     * Characters left over after the last whole triple are ignored.
     */
    private val RUNS = mapOf(
        "jump" to "hccgdefegefidgdhgckgddhchhclhchichjchkcdnkdok",
        "sneak" to "hcchdchecdfchfclfcdgdhgckgdehifiggjehkcdnkdok",
        "sprint" to "bdcidcbediedcfdjfddgdkgdehdlhdeidliddjdkjdckdjkdbldildbmcimc",
        "inventory" to "bdobeobfcnfcbgcggengcbhgjhgbicgibjibnicbjcgjenjcbkcgkenkcblcnlcbmobno",
        "pause" to "ecdkcdeddkddeedkedefdkfdegdkgdehdkhdeidkidejdkjdekdkkdeldkldemdkmdendknd",
        "chat" to "ccmcdmbecnecbfcnfcbgcegbhgbkgbngcbhcehbhhbkhbnhcbicnicbjcnjcbkodlkdmednc",
        "view" to "fdgdekdfclfcbgcggengcahdghenhdaidgienidbjcgjenjcdkclkcdlkfmg",
        "more" to "chchhcmhccichicmic",
        "attack" to "nacmbdlcekdejeeifehgedhcghedigejeekedlgcmdhmdbndincboc",
        "use" to "ibcfcciccfdcidcldcfecieclecffcifclfefgcigclgechcfhcihclhecicfikcjndkmdlmgmigniioe",
        "drop" to "kcebdckdbndbbeckebnebbfcefekfebgcegebhilhccihlicljcjkgjlgkmelnc",
        "swap" to "mbcmccbdckdebeejefdfdifdmfcegdigcmgcfhdfiemicejgmjcdkdikgblejlfbmckmemnc",
        "pick" to "kbejcgjdgkeeifdhgeghbihdfibhidejbgjddkfclfcmebncboc",
        "players" to "ccekcecdekdeceekeecfekfebigjigbjgjjgakcgkeokcalcgleolcamcgmeomcanqbogjog",
        "screenshot" to "fcgfdgfegbfobgobhcghfnhcbicgibkibnicbjcgjbkjbnjcbkcgkbkkbnkcblcglfnlcbmobno",
        "hide-hud" to "bacbbdbcobdbdddodbbebeedoebbfbdffofbbgbggdogbbhbhhdohbbibiidoibbjbjjdojbbkbdkekkdokbblbllebmbmmdbnpooc",
        "keyboard" to "adqaebpebafbcfcffcifclfcpfbagbpgbahbphbaibcicficiiclicpibajbpjbakbpkbalbeliplbambpmbanq",
        "edit" to "ebclbcecclccedcldccecgecleccfbhfblfccgbhgblgcchcghclhceiclicejcjjcnjcekcjkbokbelcjlbolbemcjmcnmcenclnceocloc",
        "invite" to "dceddeldcdeelecdfelfcigiihicigliccjgljcbkchkclkcblchlcbmchmcbnicog",
        "right-click" to "fbgdcchcgddchdgdechegdfchfgdgchggdhchhgdikdjcljcdkclkcdlcllcdmclmcfngfog",
        "shift-click" to "fbceceddgceicfiegeeheeiejicjjdjkejlfjmgjndjoc",
        "interact" to "jccnccidiieijfgfgckgefhclhcbicfiebjcfjgbkmcllemifngfog",
        "thermometer" to "hbcgcbjcbgdbjdbldcgebjebgfbjfblfcggbhgcjgbghbhhcjhblhcgibhicjibgjbhjcjjbfkgeliemienifog",
        "gyro" to "fcgfdbkdbfebkebdfbffbkfbmfbcgbfgbkgbngbchbfhbkhbnhbcibfibkibnibcjbfjbkjbnjbdkbfkbkkbmkbflbhlcklbfmbkmbfng",
        "swim-up" to "hbcgcefdgeeidfdhfckfddgchgclgchhchicblcflelledmcjmcbocfoeloedpcjpc",
        "swim-down" to "bbcfbelbedccjccbecfeeleedfcjfchgchhcdichiclicdjdhjckjdekiflggmehnc",
        "fly-up" to "hbcgcefdgeedjeddfdkfddgclgchicgjefkgeldjlddmdkmddnclnc",
        "fly-down" to "dcclccdddkddeedjedffgggehhcdjcljcdkdkkdeldjldfmggnehoc",
        "dismount" to "lceldemedbfglfebggkgfbhchhfnhcbichiebjchjdbkchkcblchlcbmibni",
        "dpad-up" to "hccgdefegefidgdhgckgddhchhclhchichjchkchlchmchnc",
        "dpad-down" to "hcchdchechfchgchhcdichiclicdjdhjckjdekiflggmehnc",
        "dpad-left" to "gdcfedefddgdchmcimdjdekdfldgmc",
        "dpad-right" to "idciedjfdkgdchmcimkjdjkdildimc",
        "dpad-up-left" to "ccjcdjceecffcgcfgdchcghdcichidcjcijdckcjkdkldlmdmnc",
        "dpad-up-right" to "fcjfdjkeejffigdmgchhdmhcgidmicfjdmjcekdmkcdldcmdcnc",
        "dpad-down-left" to "mcclddkedcfcjfdcgcigdchchhdcicgidcjcfjdckfclecmjcnj",
        "dpad-down-right" to "ccccdddedefdmfcfgdmgcghdmhchidmicijdmjcjkfklefmjfnj",
        "crosshair" to "hbchcchdchechfcbhfkhfbifkifhkchlchmchnchoc",
        "plus" to "hcchdchechfchgchhchichjchkchlchmchncchmcim",
        "minus" to "chmcim",
        "undo" to "fccfdcdecdfcfehffhmgcmhcmicmjcmkcfgcfhchlfhmf",
        "reset" to "fcgfdgdecdfcleclfccgcchcciccjcmgcmhcmicmjcdkcdlclkcllcfmgfngjbcjed",
        "check" to "ndcneclfclgcjhcjichjchkcflcfmcdjcdkcbhcbic",
        "close" to "declecefckfcfgcjgcghehicgjefkcjkcelcklcdmclmc",
        "trash" to "gbegcecdmcemdgcdhcdicdjcdkcdlcdmcdnclgclhclicljclkcllclmclnchgchhchichjchkchlchmcfngfog",
        "back" to "jccjdchechfcfgcfhcficfjchkchlcjmcjnc",
        "next" to "fccfdchechfcjgcjhcjicjjchkchlcfmcfnc",
        "settings" to "dcdddddedbdokhdkidkjdbiogmdgndgodbno",
        "pointer" to "bcobnobdbodbbeboebbfbofbbgbogbbhbohbbiboibbjbojbbkbokbblbolbbmbombfebffcfgdfhefiffjdfkbilbjme",
        "finger" to "gbcfcbfdbfebffbfgbfhbfibicbidbiebifbigbjgclhbmibmjbmkbmlbdiccjbckbdlbdmbenbfoglmblnb",
        "turn" to "gdefebffbfgbfhbfibfjbfkbflbkebkfbkgbkhbkibkjbkkbklbgmebhdbidcgbcjbmhdmidngbnjb",
        "tilt" to "hbghcbmcbgdbldbgeblebgfblfbfgbkgbfhbkhbfibkibejbjjbekbjkbelbjlbdmbimbdnbinbdog",
    )

    /**
     * A read-only view of the map's keys, in the order the entries are listed above, since mapOf
     * keeps insertion order.
     */
    val names: Set<String> get() = RUNS.keys

    /**
     * Filled lazily by path. An entry is added the first time a name is asked for, including an
     * unknown name, which is stored as an empty path.
     */
    private val made = HashMap<String, Path>()

    /** The glyph's path in grid units, built once and cached; empty for an unknown name. */
    fun path(name: String): Path = made.getOrPut(name) {
        // The same Path instance is returned on every later call for this name, so all callers
        // share it.
        val p = Path()
        // The labeled return hands the empty path back to getOrPut rather than leaving path
        // itself, so getOrPut still stores it.
        val s = RUNS[name] ?: return@getOrPut p
        var i = 0
        // The condition needs three characters from i onward. A string of length 7 parses the
        // triples at 0 and 3 and skips the last character.
        while (i + 2 < s.length) {
            val x = (s[i] - 'a').toFloat()
            val y = (s[i + 1] - 'a').toFloat()
            // Example: the triple "cbd" gives x = 2, y = 1 and width 3, a rectangle from (2, 1) to
            // (5, 2) one cell high. All rectangles are clockwise, so under Path's default winding
            // fill, overlapping ones stay filled rather than cancelling.
            p.addRect(x, y, x + (s[i + 2] - 'a'), y + 1f, Path.Direction.CW)
            i += 3
        }
        p
    }
}
