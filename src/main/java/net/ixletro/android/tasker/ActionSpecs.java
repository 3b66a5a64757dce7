/*
 * Holds the static table of built-in action definitions and answers what the editor, the action
 * picker and the task runner ask about an action code: whether it exists and is available, its
 * name, its category, and its argument kinds, bounds and choices. A static initializer indexes the
 * table by code and fills the category title and icon maps. The name table is built lazily on the
 * first name lookup, or with real strings through buildNameTable with a Context. buildGroupLists
 * must run before getGroupCode or getLastGroupIndex give anything. Argument queries go through
 * hasArg, so an index past an action's args gives -1, 0 or empty text, while the category and
 * count queries need a valid code. The rest maps user choices to platform values, builds the keys
 * that the task loop waits on, and builds the builtin scenes that modal actions show, filling
 * their %par variables from the action's text args.
 */
package net.ixletro.android.tasker;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.AlarmClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The table of every action: code, name, category and each argument's kind, label, value spec and
 * choices, in the form of EventSpecs and StateRegistry. The code hides its own strings; where it
 * gives no id, the ids follow one scheme: action name 20000 + code, argument label
 * 30000 + 10 * code + arg, category title 40000 + category, choice list 50000 + 10 * code + arg.
 */
public final class ActionSpecs
{
	// plugin actions take codes from 1000 on (BundleUtil2)
	private static final ActionSpec pluginSpec = new ActionSpec(1000, -1, 80,
				5, 47, "", 0,
				1, 1673, "", 0,
				1, 938, "", 0,
				0, 40003, "0:3600", 0);

	/**
	 * Entries are looked up only through specsByCode, so their order here matters only to loops
	 * over the array: buildNameTable, buildGroupLists and the category scan. Each entry follows
	 * the id scheme of the class comment. For example, code 47 has name id 20047 and category 85.
	 * Its arg 1 is an int whose spec is empty and whose choices come from array 50471, which is
	 * 50000 + 10 * 47 + 1. Its label id is 30471, which is 30000 + 470 + 1. An entry with no
	 * trailing values, such as code 16, is an action with no args.
	 */
	private static final ActionSpec[] specs = {
		new ActionSpec(15, 20015, 10,
				1, 30150, "t:1", 0,
				1, 30151, "t:1", 0,
				3, 30152, "", 0,
				3, 30153, "", 0,
				3, 30154, "", 0,
				1, 30155, "t:1", 0,
				1, 30156, "lay:1", 0),
		new ActionSpec(16, 20016, 90),
		new ActionSpec(18, 20018, 20,
				2, 30180, "", 0,
				3, 30181, "", 0),
		new ActionSpec(20, 20020, 20,
				2, 30200, "", 0,
				1, 30201, "t:1", 0,
				3, 30202, "", 0),
		new ActionSpec(22, 20022, 20,
				2, 30220, "", 0,
				1, 30221, "t:1", 0,
				3, 30222, "", 0),
		new ActionSpec(25, 20025, 20,
				0, 30250, "0:9999", 0),
		new ActionSpec(30, 20030, 100,
				0, 30300, "0:9999", 0,
				0, 30301, "0:9999", 0,
				0, 30302, "0:9999", 0,
				0, 30303, "0:9999", 0,
				0, 30304, "0:9999", 0),
		new ActionSpec(35, 20035, 100,
				0, 30350, "0:9999", 0,
				0, 30351, "0:9999", 0,
				0, 30352, "0:9999", 0,
				0, 30353, "0:9999", 0,
				0, 30354, "0:9999", 0),
		new ActionSpec(37, 20037, 100,
				1, 30370, "t:1", 0,
				0, 30371, "0:9999", 0,
				1, 30372, "t:1", 0),
		new ActionSpec(38, 20038, 100),
		new ActionSpec(39, 20039, 100,
				1, 30390, "var:1", 0,
				1, 30391, "t:1", 0,
				3, 30392, "", 0,
				3, 30393, "", 0,
				3, 30394, "", 0,
				1, 30395, "t:1", 0,
				1, 30396, "lay:1", 0),
		new ActionSpec(40, 20040, 100),
		new ActionSpec(41, 20041, 75,
				1, 30410, "t:1", 0,
				1, 30411, "t:1", 0,
				3, 30412, "", 0),
		new ActionSpec(42, 20042, 75,
				1, 30420, "t:1", 0,
				0, 30421, "0:65535", 0,
				1, 30422, "t:1", 0),
		new ActionSpec(43, 20043, 100),
		new ActionSpec(46, 20046, 85,
				1, 30460, "sname:1", 0),
		new ActionSpec(47, 20047, 85,
				1, 30470, "sname:1", 0,
				0, 30471, "", 50471,
				0, 30472, "0:9999", 0,
				0, 30473, "0:9999", 0,
				0, 30474, "", 50474,
				1, 30475, "t:1", 0,
				1, 30476, "t:1", 0),
		new ActionSpec(48, 20048, 85,
				1, 30480, "sname:1", 0,
				0, 30481, "", 50481),
		new ActionSpec(49, 20049, 85,
				1, 30490, "sname:1", 0),
		new ActionSpec(50, 20050, 85,
				1, 30500, "sname:1", 0,
				1, 30501, "sename:1", 0,
				0, 30502, "0:9999", 0),
		new ActionSpec(51, 20051, 85,
				1, 30510, "sname:1", 0,
				1, 30511, "sename:1", 0,
				0, 30512, "", 50512,
				1, 30513, "t:1", 0),
		new ActionSpec(53, 20053, 85,
				1, 30530, "sname:1", 0,
				1, 30531, "sename:1", 0,
				0, 30532, "0:9999", 0,
				1, 30533, "t:1", 0),
		new ActionSpec(54, 20054, 85,
				1, 30540, "sname:1", 0,
				1, 30541, "sename:1", 0,
				1, 30542, "t:1", 0),
		new ActionSpec(55, 20055, 85,
				1, 30550, "sname:1", 0,
				1, 30551, "sename:1", 0,
				1, 30552, "t:1", 0,
				1, 30553, "t:1", 0),
		new ActionSpec(56, 20056, 85,
				1, 30560, "sname:1", 0,
				1, 30561, "sename:1", 0,
				0, 30562, "0:9999", 0,
				1, 30563, "t:1", 0),
		new ActionSpec(57, 20057, 100,
				1, 30570, "t:1", 0,
				1, 30571, "t:1", 0,
				0, 30572, "0:9999", 0,
				0, 30573, "0:9999", 0,
				0, 30574, "0:9999", 0,
				0, 30575, "0:9999", 0),
		new ActionSpec(58, 20058, 100,
				1, 30580, "t:1", 0,
				1, 30581, "t:1", 0,
				0, 30582, "0:9999", 0,
				0, 30583, "0:9999", 0,
				0, 30584, "0:9999", 0,
				0, 30585, "0:9999", 0),
		new ActionSpec(59, 20059, 35,
				0, 30590, "0:9999", 0),
		new ActionSpec(60, 20060, 85,
				1, 30600, "sname:1", 0,
				1, 30601, "sename:1", 0,
				1, 30602, "t:1", 0,
				1, 30603, "t:1", 0,
				1, 30604, "t:1", 0,
				0, 30605, "0:9999", 0,
				0, 30606, "0:9999", 0,
				1, 30607, "t:1", 0,
				4, 30608, "", 0),
		new ActionSpec(61, 20061, 10,
				0, 30610, "0:9999", 0),
		new ActionSpec(62, 20062, 10,
				1, 30620, "t:1", 0),
		new ActionSpec(63, 20063, 85,
				1, 30630, "sname:1", 0,
				1, 30631, "sename:1", 0,
				1, 30632, "t:1", 0,
				1, 30633, "t:1", 0),
		new ActionSpec(64, 20064, 85,
				1, 30640, "sname:1", 0,
				1, 30641, "sename:1", 0,
				0, 30642, "0:9999", 0,
				1, 30643, "t:1", 0),
		new ActionSpec(65, 20065, 85,
				1, 30650, "sname:1", 0,
				1, 30651, "sename:1", 0,
				3, 30652, "", 0,
				0, 30653, "0:9999", 0),
		new ActionSpec(66, 20066, 85,
				1, 30660, "sname:1", 0,
				1, 30661, "sename:1", 0,
				4, 30662, "", 0),
		new ActionSpec(67, 20067, 85,
				1, 30670, "sname:1", 0,
				1, 30671, "sename:1", 0,
				0, 30672, "0:9999", 0),
		new ActionSpec(68, 20068, 85,
				1, 30680, "sname:1", 0,
				0, 30681, "0:9999", 0,
				1, 30682, "var:1", 0),
		new ActionSpec(69, 20069, 85,
				1, 30690, "sname:1", 0,
				0, 30691, "", 50691,
				3, 30692, "", 0,
				1, 30693, "t:1", 0),
		new ActionSpec(71, 20071, 85,
				1, 30710, "sname:1", 0,
				1, 30711, "sename:1", 0,
				0, 30712, "0:9999", 0),
		new ActionSpec(73, 20073, 85,
				1, 30730, "sname:1", 0,
				1, 30731, "sename:1", 0),
		new ActionSpec(90, 20090, 75,
				1, 30900, "t:1", 0,
				3, 30901, "", 0),
		new ActionSpec(95, 20095, 60,
				1, 30950, "t:1", 0,
				1, 30951, "t:1", 0),
		new ActionSpec(97, 20097, 60,
				1, 30970, "t:1", 0,
				1, 30971, "t:1", 0),
		new ActionSpec(99, 20099, 60,
				1, 30990, "t:1", 0,
				1, 30991, "t:1", 0),
		new ActionSpec(100, 20100, 90,
				1, 31000, "t:1", 0),
		new ActionSpec(101, 20101, 60,
				0, 31010, "0:9999", 0,
				1, 31011, "t:1", 0,
				0, 31012, "0:9999", 0,
				3, 31013, "", 0,
				3, 31014, "", 0,
				1, 31015, "t:1", 0,
				0, 31016, "0:9999", 0,
				0, 31017, "0:9999", 0,
				0, 31018, "0:9999", 0,
				0, 31019, "0:9999", 0),
		new ActionSpec(102, 20102, 40,
				1, 31020, "t:1", 0,
				1, 31021, "t:1", 0),
		new ActionSpec(104, 20104, 20,
				1, 31040, "t:1", 0),
		new ActionSpec(105, 20105, 90,
				1, 31050, "t:1", 0,
				3, 31051, "", 0),
		new ActionSpec(109, 20109, 35,
				1, 31090, "t:1", 0,
				3, 31091, "", 0),
		new ActionSpec(111, 20111, 10,
				1, 31110, "t:1", 0,
				1, 31111, "t:1", 0,
				1, 31112, "t:1", 0,
				1, 31113, "t:1", 0),
		new ActionSpec(112, 20112, 25,
				1, 31120, "t:1", 0,
				3, 31121, "", 0,
				1, 31122, "t:1", 0),
		new ActionSpec(113, 20113, 70,
				3, 31130, "", 0),
		new ActionSpec(114, 20114, 70,
				3, 31140, "", 0),
		new ActionSpec(115, 20115, 100,
				0, 31150, "0:9999", 0),
		new ActionSpec(116, 20116, 70,
				1, 31160, "t:1", 0,
				1, 31161, "t:1", 0,
				1, 31162, "t:1", 0,
				1, 31163, "t:1", 0,
				1, 31164, "t:1", 0,
				0, 31165, "0:9999", 0,
				1, 31166, "t:1", 0,
				1, 31167, "t:1", 0,
				3, 31168, "", 0),
		new ActionSpec(118, 20118, 70,
				1, 31180, "t:1", 0,
				1, 31181, "t:1", 0,
				1, 31182, "t:1", 0,
				1, 31183, "t:1", 0,
				1, 31184, "t:1", 0,
				0, 31185, "0:9999", 0,
				1, 31186, "t:1", 0,
				1, 31187, "t:1", 0,
				3, 31188, "", 0),
		new ActionSpec(119, 20119, 55,
				0, 31190, "0:9999", 0,
				1, 31191, "t:1", 0,
				1, 31192, "t:1", 0,
				0, 31193, "0:9999", 0,
				1, 31194, "t:1", 0),
		new ActionSpec(123, 20123, 25,
				1, 31230, "t:1", 0,
				0, 31231, "0:9999", 0,
				3, 31232, "", 0,
				1, 31233, "var:1:?", 0,
				1, 31234, "var:1:?", 0,
				1, 31235, "var:1:?", 0),
		new ActionSpec(124, 20124, 25,
				1, 31240, "t:1", 0,
				1, 31241, "t:1", 0),
		new ActionSpec(125, 20125, 90,
				1, 31250, "t:1", 0,
				1, 31251, "t:1", 0,
				1, 31252, "t:1", 0),
		new ActionSpec(126, 20126, 100,
				1, 31260, "t:1", 0,
				3, 31261, "", 0),
		new ActionSpec(129, 20129, 25,
				1, 31290, "t:1", 0,
				1, 31291, "t:1", 0,
				3, 31292, "", 0,
				0, 31293, "0:9999", 0),
		new ActionSpec(130, 20130, 100,
				1, 31300, "m:1", 0,
				0, 31301, "0:9999", 0,
				1, 31302, "t:1", 0,
				1, 31303, "t:1", 0,
				1, 31304, "var:1:?", 0,
				3, 31305, "", 0),
		new ActionSpec(131, 20131, 25,
				1, 31310, "t:1", 0,
				1, 31311, "t:1", 0,
				3, 31312, "", 0,
				0, 31313, "0:9999", 0),
		new ActionSpec(133, 20133, 100,
				0, 31330, "0:9999", 0,
				0, 31331, "0:9999", 0,
				3, 31332, "", 0),
		new ActionSpec(134, 20134, 90,
				1, 31340, "t:1", 0),
		new ActionSpec(135, 20135, 100,
				0, 31350, "0:9999", 0,
				0, 31351, "0:9999", 0,
				1, 31352, "t:1", 0),
		new ActionSpec(136, 20136, 90,
				3, 31360, "", 0),
		new ActionSpec(137, 20137, 100,
				3, 31370, "", 0,
				1, 31371, "t:1", 0),
		new ActionSpec(138, 20138, 100,
				0, 31380, "0:9999", 0,
				3, 31381, "", 0),
		new ActionSpec(139, 20139, 100),
		new ActionSpec(140, 20140, 100,
				1, 31400, "t:1", 0,
				1, 31401, "t:1", 0),
		new ActionSpec(150, 20150, 90,
				3, 31500, "", 0),
		new ActionSpec(152, 20152, 100,
				1, 31520, "t:1", 0,
				4, 31521, "", 0),
		new ActionSpec(155, 20155, 100,
				1, 31550, "t:1", 0,
				1, 31551, "t:1", 0),
		new ActionSpec(156, 20156, 35,
				1, 31560, "t:1", 0,
				0, 31561, "0:1", 0,
				0, 31562, "0:9999", 0,
				1, 31563, "t:1", 0),
		new ActionSpec(159, 20159, 100,
				1, 31590, "t:1", 0,
				0, 31591, "0:9999", 0),
		new ActionSpec(171, 20171, 10,
				0, 31710, "0:9999", 0,
				0, 31711, "0:9999", 0,
				0, 31712, "0:9999", 0,
				0, 31713, "0:9999", 0),
		new ActionSpec(172, 20172, 10,
				1, 31720, "t:1", 0,
				0, 31721, "0:9999", 0,
				0, 31722, "0:9999", 0,
				0, 31723, "0:9999", 0,
				0, 31724, "0:9999", 0),
		new ActionSpec(177, 20177, 90,
				3, 31770, "", 0),
		new ActionSpec(185, 20185, 60,
				0, 31850, "0:9999", 0,
				1, 31851, "t:1", 0,
				0, 31852, "0:9999", 0),
		new ActionSpec(187, 20187, 60,
				1, 31870, "t:1", 0,
				3, 31871, "", 0,
				3, 31872, "", 0,
				3, 31873, "", 0),
		new ActionSpec(188, 20188, 60,
				0, 31880, "0:9999", 0),
		new ActionSpec(189, 20189, 60,
				3, 31890, "", 0),
		new ActionSpec(190, 20190, 60,
				3, 31900, "", 0),
		new ActionSpec(191, 20191, 60,
				3, 31910, "", 0),
		new ActionSpec(192, 20192, 60,
				0, 31920, "0:9999", 0,
				1, 31921, "t:1", 0,
				0, 31922, "0:9999", 0),
		new ActionSpec(193, 20193, 60,
				3, 31930, "", 0),
		new ActionSpec(194, 20194, 85,
				1, 31940, "sname:1", 0,
				0, 31941, "0:9999", 0,
				1, 31942, "t:1", 0),
		new ActionSpec(195, 20195, 85,
				1, 31950, "sname:1", 0,
				1, 31951, "sename:1", 0,
				0, 31952, "", 51952,
				1, 31953, "t:1", 0),
		new ActionSpec(240, 20240, 30),
		new ActionSpec(241, 20241, 30),
		new ActionSpec(250, 20250, 10,
				1, 32500, "t:1", 0,
				1, 32501, "t:1", 0),
		new ActionSpec(252, 20252, 10,
				2, 32520, "", 0,
				3, 32521, "", 0),
		new ActionSpec(254, 20254, 90,
				3, 32540, "", 0),
		new ActionSpec(256, 20256, 90,
				3, 32560, "", 0),
		new ActionSpec(258, 20258, 90,
				3, 32580, "", 0),
		new ActionSpec(259, 20259, 90,
				3, 32590, "", 0),
		new ActionSpec(294, 20294, 70,
				3, 32940, "", 0),
		new ActionSpec(295, 20295, 70,
				1, 32950, "t:1", 0),
		new ActionSpec(296, 20296, 90,
				3, 32960, "", 0),
		new ActionSpec(300, 20300, 90),
		new ActionSpec(301, 20301, 90,
				3, 33010, "", 0),
		new ActionSpec(303, 20303, 60,
				0, 33030, "0:9999", 0,
				3, 33031, "", 0,
				3, 33032, "", 0),
		new ActionSpec(304, 20304, 60,
				0, 33040, "0:9999", 0,
				3, 33041, "", 0,
				3, 33042, "", 0),
		new ActionSpec(305, 20305, 60,
				0, 33050, "0:9999", 0,
				3, 33051, "", 0,
				3, 33052, "", 0),
		new ActionSpec(306, 20306, 60,
				0, 33060, "0:9999", 0,
				3, 33061, "", 0,
				3, 33062, "", 0),
		new ActionSpec(307, 20307, 60,
				0, 33070, "0:9999", 0,
				3, 33071, "", 0,
				3, 33072, "", 0),
		new ActionSpec(308, 20308, 60,
				0, 33080, "0:9999", 0,
				3, 33081, "", 0,
				3, 33082, "", 0),
		new ActionSpec(309, 20309, 60,
				0, 33090, "0:9999", 0,
				3, 33091, "", 0,
				3, 33092, "", 0),
		new ActionSpec(310, 20310, 60,
				0, 33100, "0:9999", 0),
		new ActionSpec(311, 20311, 60,
				0, 33110, "0:9999", 0,
				3, 33111, "", 0,
				3, 33112, "", 0),
		new ActionSpec(312, 20312, 60,
				0, 33120, "0:9999", 0),
		new ActionSpec(323, 20323, 70,
				0, 33230, "0:9999", 0),
		new ActionSpec(331, 20331, 35,
				3, 33310, "", 0),
		new ActionSpec(332, 20332, 90,
				3, 33320, "", 0),
		new ActionSpec(333, 20333, 90,
				3, 33330, "", 0),
		new ActionSpec(341, 20341, 110,
				0, 33410, "0:9999", 0,
				1, 33411, "t:1", 0,
				1, 33412, "var:1", 0),
		new ActionSpec(342, 20342, 110,
				0, 33420, "0:9999", 0,
				1, 33421, "t:1", 0,
				1, 33422, "var:1", 0),
		new ActionSpec(343, 20343, 110,
				0, 33430, "0:9999", 0,
				1, 33431, "t:1", 0,
				1, 33432, "var:1", 0),
		new ActionSpec(344, 20344, 110,
				0, 33440, "0:9999", 0,
				1, 33441, "t:1", 0,
				1, 33442, "var:1", 0),
		new ActionSpec(345, 20345, 110,
				0, 33450, "0:9999", 0,
				1, 33451, "t:1", 0,
				1, 33452, "var:1", 0),
		new ActionSpec(346, 20346, 110,
				0, 33460, "0:9999", 0,
				1, 33461, "t:1", 0,
				1, 33462, "var:1", 0),
		new ActionSpec(347, 20347, 110,
				0, 33470, "0:9999", 0,
				1, 33471, "t:1", 0,
				1, 33472, "var:1", 0),
		new ActionSpec(348, 20348, 110,
				0, 33480, "0:9999", 0,
				1, 33481, "t:1", 0,
				1, 33482, "var:1", 0),
		new ActionSpec(349, 20349, 110,
				0, 33490, "0:9999", 0,
				1, 33491, "t:1", 0,
				1, 33492, "var:1", 0),
		new ActionSpec(355, 20355, 120,
				1, 33550, "uvar:1", 0,
				0, 33551, "0:9999", 0,
				1, 33552, "t:1", 0,
				1, 33553, "t:1", 0),
		new ActionSpec(356, 20356, 120,
				1, 33560, "uvar:1", 0,
				0, 33561, "0:9999", 0,
				1, 33562, "uvar:1:?", 0),
		new ActionSpec(357, 20357, 120,
				1, 33570, "uvar:1", 0),
		new ActionSpec(369, 20369, 120,
				1, 33690, "uvar:1", 0,
				0, 33691, "", 53691),
		new ActionSpec(371, 20371, 90,
				0, 33710, "0:9999", 0),
		new ActionSpec(395, 20395, 90,
				3, 33950, "", 0),
		new ActionSpec(400, 20400, 40,
				1, 34000, "t:1", 0,
				1, 34001, "t:1", 0,
				3, 34002, "", 0),
		new ActionSpec(404, 20404, 40,
				1, 34040, "t:1", 0,
				1, 34041, "t:1", 0,
				3, 34042, "", 0),
		new ActionSpec(405, 20405, 40,
				1, 34050, "t:1", 0,
				1, 34051, "t:1", 0,
				3, 34052, "", 0),
		new ActionSpec(406, 20406, 40,
				1, 34060, "t:1", 0,
				3, 34061, "", 0,
				3, 34062, "", 0),
		new ActionSpec(408, 20408, 40,
				1, 34080, "t:1", 0,
				3, 34081, "", 0,
				3, 34082, "", 0),
		new ActionSpec(409, 20409, 40,
				1, 34090, "t:1", 0,
				3, 34091, "", 0,
				3, 34092, "", 0),
		new ActionSpec(410, 20410, 40,
				1, 34100, "t:1", 0,
				1, 34101, "t:1", 0,
				3, 34102, "", 0,
				3, 34103, "", 0),
		new ActionSpec(412, 20412, 40,
				1, 34120, "t:1", 0,
				1, 34121, "t:1", 0,
				3, 34122, "", 0,
				3, 34123, "", 0,
				1, 34124, "var:1:?", 0),
		new ActionSpec(415, 20415, 40,
				1, 34150, "t:1", 0,
				1, 34151, "var:1", 0,
				1, 34152, "var:1", 0),
		new ActionSpec(416, 20416, 40,
				1, 34160, "t:1", 0,
				1, 34161, "var:1", 0,
				1, 34162, "var:1", 0),
		new ActionSpec(417, 20417, 40,
				1, 34170, "t:1", 0,
				1, 34171, "var:1:?", 0),
		new ActionSpec(420, 20420, 40,
				1, 34200, "t:1", 0,
				3, 34201, "", 0,
				0, 34202, "0:9", 0),
		new ActionSpec(422, 20422, 40,
				1, 34220, "t:1", 0,
				3, 34221, "", 0),
		new ActionSpec(423, 20423, 40,
				1, 34230, "t:1", 0,
				1, 34231, "t:1", 0),
		new ActionSpec(425, 20425, 70,
				3, 34250, "", 0),
		new ActionSpec(426, 20426, 70,
				0, 34260, "0:9999", 0),
		new ActionSpec(427, 20427, 90,
				0, 34270, "0:9999", 0),
		new ActionSpec(428, 20428, 40,
				1, 34280, "t:1", 0,
				1, 34281, "t:1", 0,
				3, 34282, "", 0,
				3, 34283, "", 0),
		new ActionSpec(429, 20429, 40,
				1, 34290, "t:1", 0,
				1, 34291, "t:1", 0,
				3, 34292, "", 0,
				3, 34293, "", 0),
		new ActionSpec(433, 20433, 70,
				3, 34330, "", 0),
		new ActionSpec(434, 20434, 40,
				1, 34340, "t:1", 0,
				1, 34341, "t:1", 0,
				3, 34342, "", 0,
				3, 34343, "", 0),
		new ActionSpec(435, 20435, 40,
				1, 34350, "t:1", 0,
				1, 34351, "t:1", 0,
				3, 34352, "", 0,
				3, 34353, "", 0),
		new ActionSpec(436, 20436, 10,
				1, 34360, "t:1", 0,
				1, 34361, "t:1", 0,
				3, 34362, "", 0,
				1, 34363, "t:1", 0,
				1, 34364, "lay:1", 0,
				0, 34365, "0:9999", 0,
				3, 34366, "", 0),
		new ActionSpec(437, 20437, 90,
				1, 34370, "t:1", 0),
		new ActionSpec(439, 20439, 70,
				3, 34390, "", 0),
		new ActionSpec(440, 20440, 90,
				1, 34400, "t:1", 0),
		new ActionSpec(442, 20442, 90,
				0, 34420, "0:9999", 0,
				1, 34421, "t:1", 0),
		new ActionSpec(443, 20443, 90,
				0, 34430, "0:9999", 0,
				3, 34431, "", 0),
		new ActionSpec(444, 20444, 60,
				0, 34440, "0:9999", 0,
				3, 34441, "", 0),
		new ActionSpec(445, 20445, 60,
				1, 34450, "t:1", 0,
				0, 34451, "0:9999", 0,
				3, 34452, "", 0,
				0, 34453, "0:9999", 0),
		new ActionSpec(447, 20447, 10,
				1, 34470, "t:1", 0,
				0, 34471, "0:9999", 0),
		new ActionSpec(449, 20449, 60,
				3, 34490, "", 0),
		new ActionSpec(450, 20450, 90,
				3, 34500, "", 0,
				3, 34501, "", 0,
				3, 34502, "", 0),
		new ActionSpec(451, 20451, 60,
				0, 34510, "0:9999", 0),
		new ActionSpec(453, 20453, 60,
				0, 34530, "0:9999", 0),
		new ActionSpec(455, 20455, 60,
				1, 34550, "t:1", 0,
				0, 34551, "0:9999", 0,
				0, 34552, "0:9999", 0,
				0, 34553, "0:9999", 0,
				0, 34554, "0:9999", 0),
		new ActionSpec(456, 20456, 120,
				0, 34560, "0:9999", 0),
		new ActionSpec(457, 20457, 90,
				0, 34570, "0:9999", 0,
				1, 34571, "t:1", 0),
		new ActionSpec(458, 20458, 120,
				0, 34580, "0:9999", 0),
		new ActionSpec(459, 20459, 90,
				1, 34590, "t:1", 0),
		new ActionSpec(490, 20490, 90,
				0, 34900, "0:9999", 0),
		new ActionSpec(511, 20511, 90,
				3, 35110, "", 0),
		new ActionSpec(512, 20512, 90,
				0, 35120, "0:9999", 0),
		new ActionSpec(513, 20513, 90),
		new ActionSpec(523, 20523, 10,
				1, 35230, "t:1", 0,
				1, 35231, "t:1", 0,
				4, 35232, "", 0,
				0, 35233, "0:9999", 0,
				3, 35234, "", 0,
				0, 35235, "1:5:3", 0),
		new ActionSpec(525, 20525, 10,
				1, 35250, "t:1", 0,
				1, 35251, "t:1", 0,
				4, 35252, "", 0,
				0, 35253, "0:9999", 0,
				0, 35254, "0:9999", 0,
				0, 35255, "0:9999", 0,
				0, 35256, "1:5:3", 0),
		new ActionSpec(536, 20536, 10,
				1, 35360, "t:1", 0,
				1, 35361, "t:1", 0,
				4, 35362, "", 0,
				0, 35363, "0:9999", 0,
				1, 35364, "t:1", 0,
				0, 35365, "1:5:3", 0),
		new ActionSpec(538, 20538, 10,
				1, 35380, "t:1", 0,
				1, 35381, "t:1", 0,
				4, 35382, "", 0,
				0, 35383, "0:9999", 0,
				1, 35384, "t:1", 0,
				0, 35385, "1:5:3", 0),
		new ActionSpec(543, 20543, 35,
				0, 35430, "0:9999", 0),
		new ActionSpec(544, 20544, 35,
				0, 35440, "0:9999", 0),
		new ActionSpec(545, 20545, 120,
				1, 35450, "uvar:1", 0,
				1, 35451, "t:1", 0),
		new ActionSpec(546, 20546, 55,
				0, 35460, "0:9999", 0),
		new ActionSpec(547, 20547, 120,
				1, 35470, "uvar:1", 0,
				1, 35471, "t:1", 0,
				3, 35472, "", 0,
				3, 35473, "", 0),
		new ActionSpec(548, 20548, 10,
				1, 35480, "t:1", 0,
				3, 35481, "", 0),
		new ActionSpec(549, 20549, 20,
				1, 35490, "var:1", 0,
				3, 35491, "", 0),
		new ActionSpec(550, 20550, 10,
				1, 35500, "t:1", 0,
				1, 35501, "t:1", 0,
				1, 35502, "t:1", 0,
				1, 35503, "lay:1", 0,
				0, 35504, "0:9999", 0,
				3, 35505, "", 0),
		new ActionSpec(551, 20551, 10,
				1, 35510, "t:1", 0,
				1, 35511, "t:1", 0,
				1, 35512, "lay:1", 0,
				0, 35513, "0:9999", 0,
				3, 35514, "", 0),
		new ActionSpec(552, 20552, 10,
				1, 35520, "t:1", 0,
				0, 35521, "0:9999", 0,
				1, 35522, "t:1", 0,
				1, 35523, "t:1", 0,
				1, 35524, "t:1", 0,
				1, 35525, "t:1", 0,
				1, 35526, "lay:1", 0,
				0, 35527, "0:9999", 0,
				3, 35528, "", 0),
		new ActionSpec(553, 20553, 90),
		new ActionSpec(555, 20555, 90,
				0, 35550, "0:9999", 0),
		new ActionSpec(556, 20556, 90,
				0, 35560, "0:9999", 0),
		new ActionSpec(558, 20558, 90,
				1, 35580, "t:1", 0,
				1, 35581, "t:1", 0),
		new ActionSpec(559, 20559, 60,
				1, 35590, "t:1", 0,
				1, 35591, "t:1", 0,
				0, 35592, "0:9999", 0,
				0, 35593, "0:9999", 0,
				0, 35594, "0:9999", 0,
				3, 35595, "", 0,
				3, 35596, "", 0,
				3, 35597, "", 0),
		new ActionSpec(566, 20566, 60,
				0, 35660, "0:9999", 0,
				0, 35661, "0:9999", 0,
				1, 35662, "t:1", 0,
				1, 35663, "t:1", 0),
		new ActionSpec(567, 20567, 90,
				1, 35670, "t:1", 0,
				1, 35671, "t:1", 0,
				1, 35672, "t:1", 0,
				1, 35673, "t:1", 0,
				1, 35674, "t:1", 0,
				3, 35675, "", 0,
				3, 35676, "", 0),
		new ActionSpec(568, 20568, 10,
				0, 35680, "0:9999", 0),
		new ActionSpec(590, 20590, 120,
				1, 35900, "var:1", 0,
				1, 35901, "t:1", 0,
				3, 35902, "", 0),
		new ActionSpec(592, 20592, 120,
				1, 35920, "uvar:1", 0,
				1, 35921, "t:1", 0,
				3, 35922, "", 0),
		new ActionSpec(595, 20595, 10,
				1, 35950, "t:1", 0,
				1, 35951, "t:1", 0,
				0, 35952, "0:9999", 0,
				1, 35953, "t:1", 0,
				1, 35954, "t:1", 0,
				1, 35955, "lay:1", 0,
				0, 35956, "0:9999", 0,
				3, 35957, "", 0),
		new ActionSpec(596, 20596, 120,
				1, 35960, "uvar:1", 0,
				0, 35961, "0:9999", 0,
				1, 35962, "uvar:1:?", 0),
		new ActionSpec(597, 20597, 120,
				1, 35970, "uvar:1", 0,
				0, 35971, "0:9999", 0,
				0, 35972, "0:9999", 0,
				3, 35973, "", 0,
				1, 35974, "uvar:1:?", 0),
		new ActionSpec(598, 20598, 120,
				1, 35980, "uvar:1", 0,
				1, 35981, "t:1", 0,
				3, 35982, "", 0,
				3, 35983, "", 0,
				3, 35984, "", 0,
				1, 35985, "uvar:1:?", 0,
				3, 35986, "", 0,
				1, 35987, "t:1", 0),
		new ActionSpec(599, 20599, 90,
				0, 35990, "0:9999", 0),
		new ActionSpec(643, 20643, 90,
				0, 36430, "0:9999", 0,
				0, 36431, "0:9999", 0),
		new ActionSpec(657, 20657, 60),
		new ActionSpec(664, 20664, 25,
				1, 36640, "t:1", 0,
				1, 36641, "t:1", 0,
				1, 36642, "t:1", 0,
				1, 36643, "t:1", 0,
				1, 36644, "t:1", 0),
		new ActionSpec(665, 20665, 25,
				1, 36650, "t:1", 0,
				0, 36651, "0:9999", 0),
		new ActionSpec(697, 20697, 10),
		new ActionSpec(699, 20699, 60,
				1, 36990, "t:1", 0,
				1, 36991, "t:1", 0,
				1, 36992, "t:1", 0,
				0, 36993, "0:9999", 0,
				0, 36994, "0:9999", 0),
		new ActionSpec(701, 20701, 35,
				0, 37010, "0:9999", 0,
				0, 37011, "0:9999", 0),
		new ActionSpec(702, 20702, 25,
				1, 37020, "t:1", 0,
				0, 37021, "0:9999", 0),
		new ActionSpec(703, 20703, 25,
				0, 37030, "0:9999", 0),
		new ActionSpec(721, 20721, 90,
				0, 37210, "0:9999", 0),
		new ActionSpec(731, 20731, 100),
		new ActionSpec(732, 20732, 75),
		new ActionSpec(733, 20733, 75),
		new ActionSpec(734, 20734, 75),
		new ActionSpec(735, 20735, 75,
				0, 37350, "0:9999", 0),
		new ActionSpec(740, 20740, 90,
				0, 37400, "0:9999", 0),
		new ActionSpec(741, 20741, 90,
				0, 37410, "0:9999", 0),
		new ActionSpec(742, 20742, 90,
				0, 37420, "0:9999", 0),
		new ActionSpec(760, 20760, 90,
				0, 37600, "0:9999", 0),
		new ActionSpec(761, 20761, 90,
				0, 37610, "0:9999", 0),
		new ActionSpec(762, 20762, 90,
				0, 37620, "0:9999", 0),
		new ActionSpec(775, 20775, 60,
				1, 37750, "t:1", 0),
		new ActionSpec(776, 20776, 60,
				0, 37760, "0:9999", 0,
				0, 37761, "0:9999", 0,
				0, 37762, "0:9999", 0,
				1, 37763, "t:1", 0),
		new ActionSpec(779, 20779, 10,
				1, 37790, "t:1", 0),
		new ActionSpec(793, 20793, 90,
				0, 37930, "0:9999", 0),
		new ActionSpec(794, 20794, 25,
				0, 37940, "0:9999", 0),
		new ActionSpec(795, 20795, 25,
				0, 37950, "0:9999", 0),
		new ActionSpec(804, 20804, 90),
		new ActionSpec(806, 20806, 90),
		new ActionSpec(808, 20808, 35,
				3, 38080, "", 0),
		new ActionSpec(810, 20810, 35,
				0, 38100, "0:9999", 0,
				3, 38101, "", 0,
				3, 38102, "", 0,
				3, 38103, "", 0),
		new ActionSpec(812, 20812, 35,
				0, 38120, "0:9999", 0,
				0, 38121, "0:9999", 0,
				0, 38122, "0:9999", 0),
		new ActionSpec(815, 20815, 35,
				0, 38150, "0:9999", 0),
		new ActionSpec(820, 20820, 35,
				0, 38200, "0:9999", 0),
		new ActionSpec(822, 20822, 35,
				3, 38220, "", 0),
		new ActionSpec(877, 20877, 90,
				1, 38770, "t:1", 0,
				0, 38771, "0:9999", 0,
				1, 38772, "t:1", 0,
				1, 38773, "t:1", 0,
				1, 38774, "t:1", 0,
				1, 38775, "t:1", 0,
				1, 38776, "t:1", 0,
				1, 38777, "t:1", 0,
				0, 38778, "0:9999", 0),
		new ActionSpec(888, 20888, 120,
				1, 38880, "uvar:1", 0,
				0, 38881, "0:9999", 0,
				0, 38882, "0:9999", 0),
		new ActionSpec(890, 20890, 120,
				1, 38900, "uvar:1", 0,
				0, 38901, "0:9999", 0,
				0, 38902, "0:9999", 0),
		new ActionSpec(900, 20900, 70,
				1, 39000, "t:1", 0,
				1, 39001, "var:1", 0),
		new ActionSpec(901, 20901, 20,
				1, 39010, "t:1", 0),
		new ActionSpec(902, 20902, 25,
				1, 39020, "t:1", 0),
		new ActionSpec(903, 20903, 90,
				1, 39030, "t:1", 0,
				0, 39031, "0:9999", 0,
				0, 39032, "0:9999", 0,
				0, 39033, "0:9999", 0),
		new ActionSpec(904, 20904, 90),
		new ActionSpec(909, 20909, 10,
				0, 39090, "0:9999", 0),
		new ActionSpec(910, 20910, 90,
				0, 39100, "0:9999", 0),
		new ActionSpec(911, 20911, 90,
				1, 39110, "t:1", 0,
				3, 39111, "", 0),
		new ActionSpec(915, 20915, 20,
				0, 39150, "0:9999", 0,
				1, 39151, "t:1", 0,
				0, 39152, "0:9999", 0,
				0, 39153, "0:9999", 0),
		new ActionSpec(941, 20941, 10,
				1, 39410, "t:1", 0,
				1, 39411, "lay:1", 0,
				0, 39412, "0:9999", 0,
				3, 39413, "", 0),
		new ActionSpec(987, 20987, 20),
		new ActionSpec(988, 20988, 90,
				3, 39880, "", 0,
				3, 39881, "", 0),
		new ActionSpec(989, 20989, 90,
				0, 39890, "0:9999", 0),
		new ActionSpec(999, 20999, 110,
				1, 39990, "t:1", 0,
				0, 39991, "0:9999", 0,
				1, 39992, "t:1", 0,
				0, 39993, "0:9999", 0)
	};

	/**
	 * Maps a category code to its title string id, 40000 + category. The map is public and its
	 * keys are the only categories that buildGroupLists can list, so a new category needs an entry
	 * here, through the static block, before it can show.
	 */
	public static final Map categoryTitles = new HashMap();
	/**
	 * Maps a category code to the theme attribute of its icon. getGroupIcon unboxes the value, so
	 * a category missing here fails there.
	 */
	private static final Map categoryIcons = new HashMap();
	/**
	 * Maps a table code to its ActionSpec. Plugin codes are never put here; getActionSpec answers
	 * them with pluginSpec instead.
	 */
	private static final Map specsByCode = new HashMap();
	/**
	 * Maps an action code to the settings app class that the action opens; getSettingsIntent turns
	 * each value into an Intent.
	 */
	private static final Map settingsActions = new HashMap();
	/**
	 * Maps an action code to the name of the Android settings provider entry that the action is
	 * tied to; codes with no entry give null from getSettingKey.
	 */
	private static final Map settingKeys = new HashMap();
	/**
	 * Category codes of the picker's list, in ascending order. onItemClick uses a list position as
	 * an index here, so the picker's adapter must show the same list.
	 */
	private static final List groupCodes = new ArrayList();
	/**
	 * Both the map and the sorted array stay null until the first name lookup. Every reader and
	 * writer of them is synchronized on the class, so one lookup never sees a half-built table.
	 */
	private static Map names = null;
	private static String[] sortedNames = null;

	static
	{
		// The two arrays are parallel: the icon at index i belongs to the category at index i.
		// Both must grow together, or the loop below throws or drops a category.
		int[] cats = { 10, 20, 25, 30, 35, 40, 55, 60, 70, 75, 80, 85, 90, 100, 110, 120 };
		int[] icons = { R.attr.iconAction, R.attr.iconContextApp, R.attr.iconComputer, R.attr.iconAndroid,
				R.attr.iconDisplay, R.attr.iconDir, R.attr.iconPlace, R.attr.iconSensor, R.attr.iconNetwork,
				R.attr.iconPhone, R.attr.iconPlugin, R.attr.iconPicture, R.attr.iconHandy, R.attr.iconTaskerHome,
				R.attr.iconTestTask, R.attr.iconVariable };
		// Registers each category's title id and icon, e.g. category 85 gets title id 40085.
		for (int i = 0; i < cats.length; i++)
		{
			// Autoboxing makes the keys Integer, which matches the Integer keys that get and
			// keySet callers use elsewhere in the class.
			categoryTitles.put(cats[i], 40000 + cats[i]);
			categoryIcons.put(cats[i], icons[i]);
		}
		// Indexes the table by code. A later spec with the same code would replace an earlier one
		// here, while still being counted by the array loops.
		for (int i = 0; i < specs.length; i++)
			specsByCode.put(specs[i].code, specs[i]);

		// group 30 actions open a settings screen
		settingsActions.put(240, "com.android.settings.BatteryInfo");
		// Codes 240 and 241 are the two category 30 specs in the table. Their presence here keeps
		// category 30 listed in buildGroupLists.
		settingsActions.put(241, "com.android.settings.fuelgauge.PowerUsageSummary");

		// These strings are the entry names of Android's settings provider, keyed by the code of
		// the action tied to each.
		settingKeys.put(136, "accelerometer_rotation");
		settingKeys.put(177, "haptic_feedback_enabled");
		settingKeys.put(333, "airplane_mode_on");
		settingKeys.put(808, "screen_brightness_mode");
		settingKeys.put(810, "screen_brightness");
		settingKeys.put(812, "screen_off_timeout");
		settingKeys.put(820, "notification_light_pulse");
		settingKeys.put(822, "sound_effects_enabled");
	}

	// the camera choices: label string ids and the values they stand for
	public static final int[] flashLabels = { 60000, 60001, 60002, 60003, 60004 };
	/**
	 * The flash, focus, white balance and scene arrays come in pairs: the label at index i shows
	 * the value at index i. The values are the mode strings of Android's camera parameters, so a
	 * choice index picks both at once.
	 */
	public static final String[] flashValues = { "off", "auto", "on", "red-eye", "torch" };
	public static final int[] focusLabels = { 60010, 60011, 60012, 60013, 60014, 60015 };
	public static final String[] focusValues = { "auto", "infinity", "macro", "fixed", "edof", "continuous-picture" };
	public static final int[] whiteLabels = { 60020, 60021, 60022, 60023, 60024, 60025 };
	public static final String[] whiteValues = { "auto", "incandescent", "fluorescent", "daylight", "cloudy-daylight", "shade" };
	public static final int[] sceneLabels = { 60030, 60031, 60032, 60033, 60034, 60035, 60036 };
	public static final String[] sceneValues = { "auto", "action", "portrait", "landscape", "night", "sunset", "party" };

	// MediaRecorder output formats by choice: 3GPP, MPEG-4, AMR narrow band, AMR wide band, AAC,
	// with the file extension of each
	public static final int[] outputFormatIds = { 1, 2, 3, 4, 6 };
	/**
	 * The extension at index i goes with the output format at index i. Choice 4, for example,
	 * records format 6 into a file ending in "aac".
	 */
	public static final String[] recordFileExtensions = { "3gp", "mp4", "amr", "awb", "aac" };

	// MediaRecorder audio encoders by choice: AMR narrow band, AMR wide band, AAC
	public static final int[] recordAudioEncoders = { 1, 2, 3 };

	// sendIntent's category choices; choice 0 adds none
	private static final String[] intentCategories = { null, Intent.CATEGORY_ALTERNATIVE, Intent.CATEGORY_BROWSABLE,
			Intent.CATEGORY_DEFAULT, Intent.CATEGORY_HOME, Intent.CATEGORY_INFO, Intent.CATEGORY_LAUNCHER,
			Intent.CATEGORY_PREFERENCE, Intent.CATEGORY_TAB, Intent.CATEGORY_TEST };

	// preferred network modes by choice: 2G/3G auto, 2G, 3G, LTE/2G/3G, LTE
	private static final int[] networkModes = { 0, 1, 2, 9, 11 };

	/**
	 * The order here is load-bearing: getBuiltinScene uses the index as the kind of scene to
	 * build, and getDefaultSceneName picks by fixed index. Reordering changes which layout each
	 * name gets.
	 */
	private static final String[] builtinScenes = { "Lock", "Enter Key", "Popup", "Popup Task Buttons", "Variable Query", "Menu", "HTML Popup" };

	// ---------------------------------------------------------------- the table

	public static boolean isPluginCode(int code)
	{
		// Plugin codes start at 1000, matching pluginSpec's code. Every such code counts as valid
		// whether or not a plugin with it is installed.
		return code >= 1000;
	}

	/**
	 * Same test as isPluginCode, under a second name used by other callers.
	 */
	public static boolean isPlugin(int code)
	{
		// Delegates so that the plugin threshold lives in one place.
		return isPluginCode(code);
	}

	/**
	 * Only codes in the table or at the plugin threshold pass. Gaps in the table's numbering, such
	 * as 17, fail, and so do negatives.
	 */
	public static boolean isValidCode(int code)
	{
		// The plugin test goes first, so plugin codes never need a map entry.
		return isPluginCode(code) || specsByCode.containsKey(code);
	}

	/**
	 * Null for a code that is neither a plugin nor in the table.
	 */
	public static ActionSpec getActionSpec(int code)
	{
		// All plugin codes share the one pluginSpec: a bundle, two strings and an int bounded by
		// "0:3600".
		return isPluginCode(code) ? pluginSpec : (ActionSpec)specsByCode.get(code);
	}

	/**
	 * Needs a valid code; getActionSpec gives null for any other, and the call then throws.
	 */
	public static int getArgCount(int code)
	{
		return getActionSpec(code).getArgCount();
	}

	// actions that need a later Android than this device has
	public static int[] getUnavailableCodes()
	{
		// Reads the running device's API level; the list is rebuilt on each call, including each
		// call from isAvailable.
		int sdk = android.os.Build.VERSION.SDK_INT;
		// Boxes the codes, then copies them back to a plain int array below.
		List codes = new ArrayList();
		// airplane mode and the power widget can't be set by apps from Android 4.2 (17) on
		if (sdk >= 17)
		{
			// Both codes are added only on API level 17 and up, so on older devices the list is
			// empty and every valid code is available.
			codes.add(333);
			codes.add(332);
		}
		// Unboxes into an array sized to the list.
		int[] result = new int[codes.size()];
		// Copies each boxed code into its slot in order.
		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer)codes.get(i)).intValue();
		// An empty array here means no valid code is held back on this device.
		return result;
	}

	/**
	 * The picker filters both its search and its category lists through this test.
	 */
	public static boolean isAvailable(int code)
	{
		// An invalid code is unavailable before the device level is checked.
		if (!isValidCode(code))
			return false;
		// Linear scan of a list of at most two codes.
		int[] unavailable = getUnavailableCodes();
		for (int i = 0; i < unavailable.length; i++)
			if (unavailable[i] == code)
				return false;
		// Valid and not held back by the device's API level.
		return true;
	}

	/**
	 * Same answer as isAvailable, under a second name.
	 */
	public static boolean isSupported(int code)
	{
		// Delegates, so both names change together.
		return isAvailable(code);
	}

	// actions that a task may not start by name, such as the task controls
	public static boolean isNotAllowed(int code)
	{
		// getCategory runs first, so the code must be valid. Plugin codes have category 80, not
		// 100, which is why the plugin test is needed as a separate term.
		return getCategory(code) == 100 || isPluginCode(code);
	}

	// ---------------------------------------------------------------- names

	private static String nameOf(ActionSpec spec, Context context)
	{
		// With no Context, the name comes from ResourceUtil's lookup that takes no context. With
		// one, it comes from that context's strings.
		return context == null ? ResourceUtil.getString(spec.nameId, null) : ResourceUtil.getString(context, spec.nameId);
	}

	/**
	 * Rebuilds both name structures at once, so a later call with a Context replaces names first
	 * read with no context. Plugin names are not included; getActionName and codeFromName ask
	 * BundleUtil2 for those.
	 */
	public static synchronized void buildNameTable(Context context)
	{
		// A fresh map, so codes dropped from the table leave no stale names behind.
		names = new HashMap();
		for (int i = 0; i < specs.length; i++)
			names.put(specs[i].code, nameOf(specs[i], context));
		// The sorted array gives the picker its alphabetical order. A name shared by two codes
		// would show twice.
		sortedNames = (String[])names.values().toArray(new String[0]);
		// Sorts by String.compareTo, so the order is case-sensitive: capitals sort before lower
		// case.
		Arrays.sort(sortedNames);
	}

	/**
	 * Gives the display name of a plugin or table code, with a placeholder for one that has no
	 * name.
	 */
	public static synchronized String getActionName(int code)
	{
		// Plugins are named by BundleUtil2, never by the table.
		if (isPluginCode(code))
		{
			// A plugin that is no longer known falls back to "plugin " + its code, e.g. "plugin
			// 1003".
			String s = BundleUtil2.getPluginName(ActionCategory.Action, code);
			return s == null ? "plugin " + code : s;
		}
		// Builds the names with no Context on first use.
		if (names == null)
			buildNameTable(null);
		// A code missing from the table gives "???" plus the code, e.g. "???17", rather than null,
		// so callers can show it directly.
		String s = (String)names.get(code);
		return s == null ? "???" + code : s;
	}

	/**
	 * Same answer as getActionName, under a second name.
	 */
	public static String getName(int code)
	{
		// Delegates, so both names change together.
		return getActionName(code);
	}

	/**
	 * Gives the shared sorted array itself, not a copy, so a caller that writes into it changes
	 * what every later caller sees.
	 */
	public static synchronized String[] getAllNames()
	{
		// Same lazy build as getActionName.
		if (names == null)
			buildNameTable(null);
		// Only table names; plugin names come from BundleUtil2.getPluginNames.
		return sortedNames;
	}

	/**
	 * -1 for a name that no action has.
	 */
	public static synchronized int codeFromName(String name)
	{
		// Builds the names on first use, as the other lookups do.
		if (names == null)
			buildNameTable(null);
		// A linear scan over the map, ignoring case. A name shared by two codes matches whichever
		// the HashMap yields first.
		for (Iterator i = names.entrySet().iterator(); i.hasNext(); )
		{
			// Each entry pairs a boxed code with its name.
			Map.Entry e = (Map.Entry)i.next();
			// The match ignores case, so "wait" finds the action named "Wait".
			if (((String)e.getValue()).equalsIgnoreCase(name))
				return ((Integer)e.getKey()).intValue();
		}
		// Only when no table name matches is the name looked up among the plugins.
		return BundleUtil2.getPluginId(ActionCategory.Action, name);
	}

	/**
	 * Same answer as codeFromName, under a second name.
	 */
	public static int getActionIndex(String name)
	{
		// Delegates, so both names change together.
		return codeFromName(name);
	}

	// ---------------------------------------------------------------- categories

	public static int getCategory(int code)
	{
		// Needs a valid code; a plugin code gives pluginSpec's category, 80.
		return getActionSpec(code).category;
	}

	/**
	 * Unlike getCategory, an invalid code gives -1 here instead of throwing.
	 */
	public static int getGroup(int code)
	{
		// The validity test comes first, so getCategory is never reached for a code with no spec.
		return isValidCode(code) ? getCategory(code) : -1;
	}

	/**
	 * Gives the title of the code's category, e.g. string 40085 for a category 85 action. The code
	 * must be valid and its category must be in categoryTitles, else the unboxing throws.
	 */
	public static String getActionDescription(int code)
	{
		// The title is looked up with no context, as the name table's first build does.
		return ResourceUtil.getString(((Integer)categoryTitles.get(getCategory(code))).intValue(), null);
	}

	/**
	 * Gives the live map, not a copy; changes made through it reach buildGroupLists.
	 */
	public static Map getSettingsActionMap()
	{
		// The values are settings class names for getSettingsIntent.
		return settingsActions;
	}

	/**
	 * Lists the categories that hold an available action, in code order.
	 */
	public static synchronized void buildGroupLists(Context context)
	{
		// Cleared first, so a rebuild after plugins change drops categories that have emptied.
		groupCodes.clear();
		// Sorting the keys puts the categories in ascending code order, e.g. 10, 20, 25 and so on
		// up to 120.
		List cats = new ArrayList(categoryTitles.keySet());
		// Sorts the boxed Integers numerically.
		java.util.Collections.sort(cats);
		// Checks each category in turn and keeps those that have something to pick.
		for (Iterator i = cats.iterator(); i.hasNext(); )
		{
			// Each key is a boxed category code.
			Integer cat = (Integer)i.next();
			// The plugin category counts only when at least one action plugin is known. A true
			// here skips the table scan below.
			boolean used = cat.intValue() == 80 && BundleUtil2.getPluginCount(ActionCategory.Action) > 0;
			// Stops at the first available table action in this category, so a category whose only
			// actions are held back by the device's API level is left out.
			for (int s = 0; !used && s < specs.length; s++)
				used = specs[s].category == cat.intValue() && isAvailable(specs[s].code);
			// By precedence this reads used || (cat == 30 && settings actions exist), so category
			// 30 is listed while settingsActions has entries, even if its own specs were not
			// found.
			if (used || cat.intValue() == 30 && !settingsActions.isEmpty())
				groupCodes.add(cat);
		}
	}

	/**
	 * Gives the number of listed groups, which is one past the last index.
	 */
	public static synchronized int getLastGroupIndex()
	{
		// Zero until buildGroupLists has run.
		return groupCodes.size();
	}

	/**
	 * The position must be below getLastGroupIndex, or the list throws.
	 */
	public static synchronized int getGroupCode(int position)
	{
		// Unboxes the category code at that list position.
		return ((Integer)groupCodes.get(position)).intValue();
	}

	/**
	 * The category must be a key of categoryTitles. The picker reaches this only when not showing
	 * categories, and its setMode never takes that path with -1.
	 */
	public static String getGroupName(Resources res, int category)
	{
		// Looks the title up through the given Resources, not the context-free path of
		// getActionDescription.
		return ResourceUtil.getString(res, ((Integer)categoryTitles.get(category)).intValue());
	}

	/**
	 * The category must have an icon entry, else the unboxing throws.
	 */
	public static int getGroupIcon(int category)
	{
		// Gives a theme attribute id, which a caller resolves against its theme.
		return ((Integer)categoryIcons.get(category)).intValue();
	}

	/**
	 * Choices 0 and anything outside 0..9 both give null, so sendIntent adds no category in either
	 * case.
	 */
	public static String getCategoryName(int choice)
	{
		// Bounds-checks before indexing, so a stored choice out of range does not throw.
		return (choice >= 0 && choice < intentCategories.length) ? intentCategories[choice] : null;
	}

	// ---------------------------------------------------------------- arguments

	private static boolean hasArg(int code, int arg)
	{
		// An invalid code gives a null spec, so every argument query below treats it as an action
		// with no args.
		ActionSpec spec = getActionSpec(code);
		// A negative index or one at or past the count is not an arg, e.g. arg 2 of code 18, which
		// has two.
		return spec != null && arg >= 0 && arg < spec.getArgCount();
	}

	/**
	 * Gives the arg's value spec, or empty text when the arg does not exist.
	 */
	private static String specOf(int code, int arg)
	{
		// Callers can pass any index without a range check of their own.
		return hasArg(code, arg) ? getActionSpec(code).getArgSpec(arg) : "";
	}

	// the arg kind: 0 int, 1 string, 2 app, 3 bool, 4 icon, 5 bundle, 6 scene
	public static int getArgKind(int code, int arg)
	{
		// Gives -1 for an arg the action does not have.
		return hasArg(code, arg) ? getActionSpec(code).getArgType(arg) : -1;
	}

	// the kind of text, such as "f" for a file or "sname" for a scene; "" for other kinds
	public static String getArgType(int code, int arg)
	{
		// The label is the part of the spec that ParamBits.label reads, e.g. "sname" from
		// "sname:1" for arg 0 of code 46.
		return ParamBits.label(specOf(code, arg));
	}

	/**
	 * Same answer as getArgType, under a second name.
	 */
	public static String getOptionLabel(int code, int arg)
	{
		// Delegates, so both names change together.
		return getArgType(code, arg);
	}

	/**
	 * The label id is 30000 + 10 * code + arg, e.g. code 90 arg 1 reads string 30901. A missing
	 * arg gives empty text.
	 */
	public static String getActionLabel(Resources res, int code, int arg)
	{
		// Looks the label up through the given Resources.
		return hasArg(code, arg) ? ResourceUtil.getString(res, getActionSpec(code).getArgLabelId(arg)) : "";
	}

	// 1 for an arg the action has, 0 past its last
	public static int getOptionCount(int code, int arg)
	{
		// Works as a bounds test: a loop over args can stop at the first 0.
		return hasArg(code, arg) ? 1 : 0;
	}

	/**
	 * The lower bound that ParamBits.start reads from the spec. For code 420 arg 2 the spec is
	 * "0:9".
	 */
	public static int getMin(int code, int arg)
	{
		// A missing arg passes empty text to ParamBits.
		return ParamBits.start(specOf(code, arg));
	}

	/**
	 * The upper bound that ParamBits.end reads from the same spec.
	 */
	public static int getMax(int code, int arg)
	{
		// A missing arg passes empty text to ParamBits.
		return ParamBits.end(specOf(code, arg));
	}

	/**
	 * The step that ParamBits.step reads from the spec; the "1:5:3" specs of the notification
	 * actions carry a third field.
	 */
	public static int getStep(int code, int arg)
	{
		// A missing arg passes empty text to ParamBits.
		return ParamBits.step(specOf(code, arg));
	}

	/**
	 * Same answer as getMin, under a second name.
	 */
	public static int getMinValue(int code, int arg)
	{
		// Delegates, so both names change together.
		return getMin(code, arg);
	}

	/**
	 * Same answer as getMax, under a second name.
	 */
	public static int getMaxValue(int code, int arg)
	{
		// Delegates, so both names change together.
		return getMax(code, arg);
	}

	/**
	 * Same answer as getMax, under a third name.
	 */
	public static int getOptionMax(int code, int arg)
	{
		// Delegates, so all three names change together.
		return getMax(code, arg);
	}

	/**
	 * Same answer as getStep, under a second name.
	 */
	public static int getOptionStep(int code, int arg)
	{
		// Delegates, so both names change together.
		return getStep(code, arg);
	}

	/**
	 * The default comes from ParamBits.getValueId on the arg's spec.
	 */
	public static int getDefault(int code, int arg)
	{
		// A missing arg passes empty text to ParamBits.
		return ParamBits.getValueId(specOf(code, arg));
	}

	// bool args default to on where their spec says "1"
	public static boolean getDefaultBool(int code, int arg)
	{
		// Only a spec of exactly "1" counts as on; empty text, including that of a missing arg,
		// counts as off.
		return specOf(code, arg).equals("1");
	}

	/**
	 * Same answer as getDefaultBool, under a second name.
	 */
	public static boolean isTrueOption(int code, int arg)
	{
		// Delegates, so both names change together.
		return getDefaultBool(code, arg);
	}

	public static boolean isMandatory(int code, int arg)
	{
		// Only string args can be mandatory; the kind test comes first, so ParamBits never judges
		// another kind's spec.
		return getArgKind(code, arg) == 1 && ParamBits.isMandatory(specOf(code, arg));
	}

	public static int getLines(int code, int arg)
	{
		// For a text arg the spec's upper bound gives the number of lines of its edit box, at
		// least one, e.g. "t:1" gives one line.
		return Math.max(1, ParamBits.end(specOf(code, arg)));
	}

	// an int with bounds and no choices shows as a slider
	public static boolean isSeekbar(int code, int arg)
	{
		// Both the int kind and ParamBits.isNumeric on the spec must hold.
		return getArgKind(code, arg) == 0 && ParamBits.isNumeric(specOf(code, arg));
	}

	/**
	 * True when the arg has no choice list, which is also the case for a missing arg.
	 */
	public static boolean isNumericOption(int code, int arg)
	{
		// Tested through getSpinnerRes, so a missing arg also counts as numeric.
		return getSpinnerRes(code, arg) == 0;
	}

	/**
	 * Gives the arg's choice array id, or 0 for none or a missing arg, e.g. 50481 for code 48 arg
	 * 1.
	 */
	public static int getSpinnerRes(int code, int arg)
	{
		// The id follows the scheme 50000 + 10 * code + arg.
		return hasArg(code, arg) ? getActionSpec(code).getOptionsId(arg) : 0;
	}

	// a bool arg that the spec gives choices shows as a spinner
	public static boolean isBoolSpinner(int code, int arg)
	{
		// Needs both the bool kind and a choice array.
		return getArgKind(code, arg) == 3 && getSpinnerRes(code, arg) != 0;
	}

	/**
	 * The choices of an int arg, or null where it takes a number.
	 */
	public static String[] getSpinnerValues(Resources res, int code, int arg, TaskAction action)
	{
		// The action parameter is not read; the choices depend only on code and arg.
		int id = getSpinnerRes(code, arg);
		// Zero means a numeric arg, so null tells the caller to show a number field.
		return id == 0 ? null : ResourceUtil.getStringArray(res, id);
	}

	/**
	 * Same answer as getSpinnerValues, under a second name.
	 */
	public static String[] getOptionValues(Resources res, int code, int arg, TaskAction action)
	{
		// Delegates, so both names change together.
		return getSpinnerValues(res, code, arg, action);
	}

	// a seconds slider shows its unit
	public static String getSuffix(int code, int arg)
	{
		// For code 436, whose scene arg is 4, arg 5 is the linked arg, so getSuffix(436, 5) gives
		// "s" and every other arg gives "".
		return getLinkedArg(code) == arg ? "s" : "";
	}

	// the timeout arg of the actions that show a builtin scene and wait for it
	public static int getLinkedArg(int code)
	{
		// Finds the arg that names the builtin scene, or -1 when there is none.
		int lay = getLayoutArg(code);
		// The timeout is the int right after the scene arg. Code 550 has its scene at arg 3 and an
		// int at arg 4, so it gives 4. Code 15's scene is its last arg, so it gives -1.
		return (lay != -1 && hasArg(code, lay + 1) && getArgKind(code, lay + 1) == 0) ? lay + 1 : -1;
	}

	/**
	 * True for actions whose scene arg is followed by an int.
	 */
	public static boolean hasLinkedArg(int code)
	{
		// Built on getLinkedArg, so both stay in step.
		return getLinkedArg(code) != -1;
	}

	public static boolean hasAppArg(TaskAction action, int arg)
	{
		// The count test runs first, so getArgType is never asked for an index the action lacks.
		return action.getArgCount() > arg && action.getArgType(arg) == 2;
	}

	/**
	 * Same answer as hasAppArg, under a second name.
	 */
	public static boolean hasTypeTwoArg(TaskAction action, int arg)
	{
		// Delegates, so both names change together.
		return hasAppArg(action, arg);
	}

	/**
	 * Uses the table spec of the action's code, not the action's stored args. Code 130 arg 0,
	 * whose spec is "m:1", passes.
	 */
	public static boolean hasTaskArg(TaskAction action, int arg)
	{
		// The count test runs first, as in hasAppArg.
		return action.getArgCount() > arg && getArgType(action.getCode(), arg).equals("m");
	}

	/**
	 * Same answer as hasTaskArg, under a second name.
	 */
	public static boolean isMediaCommand(TaskAction action, int arg)
	{
		// Delegates, so both names change together.
		return hasTaskArg(action, arg);
	}

	// ---------------------------------------------------------------- kinds of action

	public static boolean isNotificationAction(int code)
	{
		// The four codes share one argument layout: text, text, icon, then ints and a "1:5:3"
		// value last.
		return code == 523 || code == 525 || code == 536 || code == 538;
	}

	/**
	 * The notification actions plus code 552 take a list of items.
	 */
	public static boolean hasListBuilder(int code)
	{
		// Code 552 is the action whose default scene is "Popup Task Buttons".
		return isNotificationAction(code) || code == 552;
	}

	// actions on an element (arg 1) of a scene (arg 0)
	public static boolean isSceneVarAction(int code)
	{
		// Code 50 passes: its arg 0 is "sname:1" and its arg 1 is "sename:1". Code 68 fails, since
		// its arg 1 is an int.
		return getArgType(code, 0).equals("sname") && getArgType(code, 1).equals("sename");
	}

	// actions that take a variable's own name, not an array element
	public static boolean needsPlainVariable(int code)
	{
		// The three codes are matched by value; no table field marks them.
		return code == 357 || code == 590 || code == 597;
	}

	public static boolean hasUsageHint(int code)
	{
		// Category 25 holds actions 112, 123, 124, 129, 131 and others of that group.
		return getCategory(code) == 25;
	}

	public static boolean isTool(int code)
	{
		// Category 110 holds actions 341 to 349 and 999.
		return getCategory(code) == 110;
	}

	public static boolean canContinueOnError(int code)
	{
		// The validity test comes first, so getCategory never meets a code with no spec; category
		// 100 actions never continue on error.
		return isValidCode(code) && getCategory(code) != 100;
	}

	public static boolean hasPhonePermission(Context context)
	{
		// Checks the caller's or this app's own grant, so it answers the same from any component
		// of the app.
		return context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
	}

	// icon code 133: values from 1000 on name an app icon, not a resource
	public static boolean isSpecialCode(int value)
	{
		// The same 1000 threshold as plugin codes, applied here to the icon value of code 133.
		return value >= 1000;
	}

	// goto: choice 0 jumps to an action number (arg 1), choice 1 to a label (arg 2)
	public static boolean isGotoArgVisible(int choice, int arg)
	{
		// Arg 0, the choice itself, always shows. For choice 0 args 0 and 1 show; for choice 1
		// args 0 and 2 show.
		return arg == 0 || arg == choice + 1;
	}

	// the screen timeout set to its largest values means never
	public static boolean isNeverTimeout(TaskAction action)
	{
		// Reads the first three int args, so the action must have at least three, as code 812
		// does. Any variable arg makes the answer false.
		for (int i = 0; i < 3; i++)
			if (action.getIntArg(i).isVariable() || action.getIntArg(i).getValue() != getMax(action.getCode(), i))
				return false;
		// Reached only when all three args hold literal values at their maximum.
		return true;
	}

	/**
	 * Same answer as isNeverTimeout, under a second name.
	 */
	public static boolean isEndOfDay(TaskAction action)
	{
		// Delegates, so both names change together.
		return isNeverTimeout(action);
	}

	// ---------------------------------------------------------------- audio

	public static int getAudioStream(int code)
	{
		// Each volume code maps to its AudioManager stream.
		switch (code)
		{
			case 303: return AudioManager.STREAM_ALARM;
			case 304: return AudioManager.STREAM_VOICE_CALL;
			case 305: return AudioManager.STREAM_DTMF;
			case 306: return AudioManager.STREAM_MUSIC;
			case 307: return AudioManager.STREAM_NOTIFICATION;
			case 308: return AudioManager.STREAM_RING;
			case 309: return AudioManager.STREAM_SYSTEM;
			case 311: return AudioManager.STREAM_ACCESSIBILITY;
			// Codes with no stream, such as 310 and 312, give -1.
			default: return -1;
		}
	}

	/**
	 * Same answer as getAudioStream, under a second name.
	 */
	public static int getStream(int code)
	{
		// Delegates, so both names change together.
		return getAudioStream(code);
	}

	// ringtone choices: ringtone, notification, alarm
	public static int getRingtoneType(int choice)
	{
		// Only choices 1 and 2 are mapped; any other choice, including out-of-range ones, gives
		// the ringtone type.
		return choice == 1 ? RingtoneManager.TYPE_NOTIFICATION : choice == 2 ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_RINGTONE;
	}

	/**
	 * Same answer as getRingtoneType, under a second name.
	 */
	public static int toUriType(int choice)
	{
		// Delegates, so both names change together.
		return getRingtoneType(choice);
	}

	// a ringtone can be played through a stream the choice has
	public static boolean isAudioSupported(int choice)
	{
		// The three choices that getRingtoneType maps by value.
		return choice >= 0 && choice < 3;
	}

	// ---------------------------------------------------------------- values

	/**
	 * A number in the text, or null for text that isn't one.
	 */
	public static Double parseValue(String s)
	{
		// Double.valueOf also takes forms such as "1e3" and "NaN".
		try
		{
			// The trim lets " 12 " parse. A null string throws here rather than giving null, so
			// callers must pass text.
			return Double.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			// Only a parse failure gives null.
			return null;
		}
	}

	// "a,b,c" of milliseconds; text that isn't a number counts as 0
	public static long[] parseIntList(String s)
	{
		// An empty string splits into one empty part, so "" gives the one-element list [0].
		String[] parts = s.split(",");
		// One slot for each comma-separated part.
		long[] result = new long[parts.length];
		// Parses each part on its own, so one bad part does not spoil the rest.
		for (int i = 0; i < parts.length; i++)
		{
			// Each part is trimmed and parsed by parseValue.
			Double d = parseValue(parts[i]);
			// longValue truncates toward zero, so "100, 2.9,x" gives [100, 2, 0].
			result[i] = d == null ? 0 : d.longValue();
		}
		// The list keeps the input's order and length.
		return result;
	}

	// a pattern starts with a pause; a lone number is one buzz of that length
	public static long[] parseVibratePattern(String s)
	{
		// The input goes through parseIntList first, so bad parts count as 0.
		long[] list = parseIntList(s);
		// Two or more numbers are used as given: pause, buzz, pause and so on.
		if (list.length != 1)
			return list;
		// "500" becomes [0, 500], a buzz of 500 ms with no pause first; "" becomes [0, 0].
		return new long[] { 0, list[0] };
	}

	// led colour choices: red, green, blue, yellow, cyan, magenta, white
	public static int getColour(int choice)
	{
		// Colours are packed ARGB with full alpha, indexed by choice.
		int[] colours = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff, 0xffff00ff, 0xffffffff };
		// Clamps the choice, so 9 gives white and -1 gives red rather than throwing.
		return colours[Math.max(0, Math.min(choice, colours.length - 1))];
	}

	public static int getNetworkMode(int choice)
	{
		// Clamped the same way: choice 3 gives mode 9, and 7 gives the last mode, 11.
		return networkModes[Math.max(0, Math.min(choice, networkModes.length - 1))];
	}

	public static String getSettingKey(int code)
	{
		// Null for a code with no settings entry.
		return (String)settingKeys.get(code);
	}

	public static int toSettingId(int choice)
	{
		// The stored choice is used as the setting value unchanged.
		return choice;
	}

	// interruption mode choices: all, priority, none, alarms
	public static int toModeValue(int choice)
	{
		// Indexed by choice, in the order of the comment above.
		int[] modes = { NotificationManager.INTERRUPTION_FILTER_ALL, NotificationManager.INTERRUPTION_FILTER_PRIORITY,
				NotificationManager.INTERRUPTION_FILTER_NONE, NotificationManager.INTERRUPTION_FILTER_ALARMS };
		// Clamped the same way as the colours, so an out-of-range choice picks the first or last
		// mode.
		return modes[Math.max(0, Math.min(choice, modes.length - 1))];
	}

	// a screen of the settings app, named by its class
	public static Intent getSettingsIntent(String className)
	{
		// An explicit component in the settings app, built from a value of settingsActions.
		return new Intent(Intent.ACTION_MAIN).setClassName("com.android.settings", className);
	}

	public static int toInputType(InputType mode)
	{
		// Only the PassCode mode gets a numeric password field; any other mode gets plain text.
		switch (mode)
		{
			case PassCode:
				// Combines the number class with the password variation, so digits are hidden as
				// typed.
				return android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			default:
				// Every other mode gets the plain text class.
				return android.text.InputType.TYPE_CLASS_TEXT;
		}
	}

	public static Intent makeAlarmIntent(int hour, int minute, String title, boolean twentyFourHour)
	{
		// Builds the platform's set-alarm intent for the given hour and minute.
		Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
		intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
		intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
		// Asks the clock app to set the alarm without showing its own screen.
		intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
		// An empty or null title adds no message extra, so the clock app uses its own default.
		if (title != null && title.length() > 0)
			intent.putExtra(AlarmClock.EXTRA_MESSAGE, title);
		// The caller starts the intent; nothing is sent here.
		return intent;
	}

	// ---------------------------------------------------------------- wait keys

	// a modal scene's key is the one whose scene TaskRunnerLoop reads back when the wait ends
	public static String groupName(String sceneName, boolean modal)
	{
		// "Lock" gives "Scene Group Lock" when modal and "Lock View Group" when not.
		return modal ? "Scene Group " + sceneName : sceneName + " View Group";
	}

	public static String enterKeyGroupName()
	{
		// The modal key of the Enter Key builtin.
		return groupName("Enter Key", true);
	}

	public static String lockGroupName()
	{
		// The modal key of the Lock builtin.
		return groupName("Lock", true);
	}

	public static String variableQueryGroupName()
	{
		// The modal key of the Variable Query builtin.
		return groupName("Variable Query", true);
	}

	public static String pluginName(long id)
	{
		// The key for a plugin's result, e.g. "Plugin 7".
		return "Plugin " + id;
	}

	public static boolean isPluginWaitKey(String key)
	{
		// Matches the prefix that pluginName writes.
		return key.startsWith("Plugin ");
	}

	public static String jsWaitKey(int taskId)
	{
		// The key for a JavaScript action's wait, e.g. "JSI12".
		return "JSI" + taskId;
	}

	public static String shellName(int id)
	{
		// The key for a shell action's wait, e.g. "Shell 3".
		return "Shell " + id;
	}

	/**
	 * The key that the action's run waits on: a plugin's result, or the builtin scene it shows;
	 * null for an action that doesn't wait.
	 */
	public static String getDisplayText(Context context, TaskAction action, Bundle vars, int resultCode)
	{
		// The order of the checks matters: the plugin test must come first, since plugin codes
		// have no table entry to look in.
		int code = action.getCode();
		// Plugin, shell and JavaScript keys are numbered by the resultCode passed in.
		if (isPluginCode(code))
			return pluginName(resultCode);
		// Code 123 waits on a shell key.
		if (code == 123)
			return shellName(resultCode);
		// Codes 129 and 131 share the JavaScript key form.
		if (code == 129 || code == 131)
			return jsWaitKey(resultCode);
		// the wait names that ExecuteService registers for these actions (addWaitType)
		if (code == 903)
			return "Voice Group";
		// Code 546 waits on the "Fix Group" key.
		if (code == 546)
			return "Fix Group";
		// Codes 101 and 810 share the same key.
		if (code == 101 || code == 810)
			return "Proxy Group";
		// Only actions with a scene arg wait on a scene; the rest give null.
		int lay = getLayoutArg(code);
		// No scene arg means the action does not wait.
		if (lay == -1)
			return null;
		// Resolves variables in the scene arg against the task's variables, so a scene named
		// through a variable is waited on under its real name.
		String name = VariableStore.getVariableValue(context, action.getStringArg(lay).getValue(), vars);
		if (name == null || name.length() == 0)
			name = getDefaultSceneName(code, lay);
		// Always the modal form, matching the key that the builtin scene's run registers.
		return groupName(name, true);
	}

	// ---------------------------------------------------------------- builtin scenes

	// the arg that names the scene an action shows, -1 for none
	private static int getLayoutArg(int code)
	{
		// The loop ends at the action's arg count, so an invalid code gives -1. The first arg
		// labelled "lay" wins.
		for (int i = 0; hasArg(code, i); i++)
			if (getArgType(code, i).equals("lay"))
				return i;
		// No arg of the action is labelled "lay".
		return -1;
	}

	public static boolean isSceneArg(int code, int arg)
	{
		// The -1 test stops a missing arg from matching an action that has no scene arg.
		return getLayoutArg(code) == arg && arg != -1;
	}

	public static String getDefaultSceneName(int code, int arg)
	{
		// Each of the seven builtin actions maps to its scene name by index into builtinScenes.
		switch (code)
		{
			case 15: return builtinScenes[0];
			case 436: return builtinScenes[1];
			case 550: return builtinScenes[2];
			case 552: return builtinScenes[3];
			case 595: return builtinScenes[4];
			case 551: return builtinScenes[5];
			case 941: return builtinScenes[6];
			// Any other code falls back to its action name, which no builtin has, so
			// getBuiltinScene gives null for it.
			default: return getActionName(code);
		}
	}

	public static String[] getSuggestedValues(int code, int arg)
	{
		// A scene arg suggests the default name; any other arg suggests nothing.
		return isSceneArg(code, arg) ? new String[] { getDefaultSceneName(code, arg) } : new String[0];
	}

	/**
	 * A builtin scene of the given name, or null where no builtin has it.
	 */
	public static Scene getBuiltinScene(Context context, String name)
	{
		// The index in builtinScenes selects the layout, so a name that matches no builtin
		// exactly, case included, gives null.
		int kind = Arrays.asList(builtinScenes).indexOf(name);
		if (kind == -1)
			return null;
		// Builds a fresh scene on each call; nothing is cached.
		Scene scene = new Scene();
		// The scene keeps the asked-for name.
		scene.setName(name);
		// 480 is three columns of 160. The height grows as addElement places each row.
		scene.setWidth(480);
		// rows of 96 in three columns of 160: the action's title (%par1), then the elements that
		// Scene's handling of the builtin's events reads
		addElement(context, scene, ElementType.TEXT, "Title", "%par1", 0, 0, 3, 1);
		// Button captions come from the platform's own OK and Cancel strings.
		String ok = context.getString(android.R.string.ok), cancel = context.getString(android.R.string.cancel);
		// Lock: a code line in row 1, digits 1 to 9 in rows 2 to 4, then Cancel, 0 and Accept in
		// row 5, so the scene is 6 * 96 = 576 high.
		if (kind == 0)
		{
			// The code line spans all three columns under the title.
			addElement(context, scene, ElementType.TEXT, "CodeText", "", 0, 1, 3, 1);
			// Digit 5 goes to column (5 - 1) % 3 = 1 and row 2 + 4 / 3 = 3, a rect of (160, 288,
			// 320, 384). Digit 0 goes alone to column 1 of row 5.
			for (int d = 0; d < 10; d++)
				addElement(context, scene, ElementType.BUTTON, "Digit" + d, String.valueOf(d), d == 0 ? 1 : (d - 1) % 3, d == 0 ? 5 : 2 + (d - 1) / 3, 1, 1);
			// Cancel takes the left cell of the last row.
			addElement(context, scene, ElementType.BUTTON, "CancelButton", cancel, 0, 5, 1, 1);
			// Accept takes the right cell, so 0 sits between the two.
			addElement(context, scene, ElementType.BUTTON, "AcceptButton", ok, 2, 5, 1, 1);
		}
		else if (kind == 1 || kind == 4)
		{
			// Enter Key and Variable Query share the one-line edit layout, 288 high; the cast
			// holds because a TEXTEDIT element is an EditTextElement.
			EditTextElement edit = (EditTextElement) addElement(context, scene, ElementType.TEXTEDIT, "TextEdit1", "", 0, 1, 3, 1);
			// Only Enter Key hides its input as a numeric pass code.
			if (kind == 1)
				edit.setInputMode(InputType.PassCode);
			// Cancel takes the left cell under the edit.
			addElement(context, scene, ElementType.BUTTON, "Cancel", cancel, 0, 2, 1, 1);
			// Accept takes the right cell.
			addElement(context, scene, ElementType.BUTTON, "Accept", ok, 2, 2, 1, 1);
		}
		else if (kind == 2)
			addElement(context, scene, ElementType.TEXT, "Text1", "%par2", 0, 1, 3, 2);
		else if (kind == 3)
			for (int b = 1; b <= 3; b++)
				addElement(context, scene, ElementType.BUTTON, "Button" + b, "%par" + (b + 1), b - 1, 1, 1, 1);
		else if (kind == 5)
			addElement(context, scene, ElementType.LIST, "Menu", null, 0, 1, 3, 3);
		else
			addElement(context, scene, ElementType.TEXT, "Text1", "%par2", 0, 1, 3, 3).setParamInt(8, TextMode.HTML.ordinal());
		// The element order is fixed by the code above: the title first, then each layout's own
		// elements.
		return scene;
	}

	// an element of a builtin scene at the given column and row; a text, button or edit element
	// shows the text, and one that the scene's event handling reads when tapped gets a click task
	// that no stored task has, as only an event with a task is bound
	private static SceneElementBase addElement(Context context, Scene scene, ElementType type, String name, String text, int column, int row, int columns, int rows)
	{
		// SceneElementBase.create picks the element class for the type.
		SceneElementBase element = SceneElementBase.create(context, type);
		// The name is what the scene's event handling and getElementByName look the element up by.
		element.setName(name);
		// Column and row count in cells of 160 by 96, e.g. column 2, row 5, one by one gives (320,
		// 480, 480, 576).
		element.setRect(new Rect(column * 160, row * 96, (column + columns) * 160, (row + rows) * 96));
		// The text must be null for a type that is not a BaseTextElement; the list passes null, so
		// it skips the cast.
		if (text != null)
			((BaseTextElement) element).setContent(text);
		// Every button, and each Text1 element, gets a fresh task.
		if (type == ElementType.BUTTON || name.equals("Text1"))
			element.setTaskId(0, DataStore.newTask().getTaskId());
		// Adds the element after its rect and task are set.
		scene.addElement(element);
		// Keeps the height at the lowest row reached; the list's rows 1 to 3 make it 4 * 96 = 384.
		scene.setHeight(Math.max(scene.getHeight(), (row + rows) * 96));
		// Returned so callers can set more on it, such as HTML mode.
		return element;
	}

	public static Scene createViewForName(Context context, String name)
	{
		// Same answer as getBuiltinScene, under a second name.
		return getBuiltinScene(context, name);
	}

	public static Scene getDefaultScene(Context context, int code, int arg)
	{
		// Builds the builtin for the action's default name.
		Scene scene = getBuiltinScene(context, getDefaultSceneName(code, arg));
		// A code with no builtin still gets a scene: an empty one under the action's name.
		if (scene == null)
		{
			// The empty scene has no elements.
			scene = new Scene();
			// Named the same as the builtin lookup, so the default name stays the one key.
			scene.setName(getDefaultSceneName(code, arg));
		}
		// Never null.
		return scene;
	}

	/**
	 * Gives a user scene that stands in for a builtin the name of the builtin, so that the action's
	 * run finds it.
	 */
	public static void fixupScene(Context context, ProfileDataSource data, Scene scene, TaskAction action, int arg, String name)
	{
		// A given name always wins, even if no scene has it.
		if (name != null)
			scene.setName(name);
		else if (!data.hasScene(scene.getName()) && getBuiltinScene(context, scene.getName()) == null)
			scene.setName(getDefaultSceneName(action.getCode(), arg));
	}

	/**
	 * A stored scene can stand in for a builtin only when it has elements; null when it can.
	 */
	public static SceneError createActionView(Resources res, int code, int arg, Scene scene)
	{
		// A scene with no element names for the action's code is rejected.
		if (scene.getElementNames(code).isEmpty())
			return new SceneError(1944, new Object[] { scene.getName(), getActionName(code) });
		// Null means the scene can be used.
		return null;
	}

	/**
	 * Same answer as createActionView, under a second name.
	 */
	public static SceneError checkScene(Resources res, int code, int arg, Scene scene)
	{
		// Delegates, so both names change together.
		return createActionView(res, code, arg, scene);
	}

	/**
	 * Hands the action's text args before the scene arg to the scene as its %par variables, and
	 * the action's items to the scene's list named Menu. The scene takes the task's variables,
	 * where the task reads back what the scene puts in them.
	 */
	public static void fillView(Context context, ProfileDataSource data, Scene scene, TaskAction action, int layoutArg, Bundle vars)
	{
		// Merged first, so the %par values put below replace any task variables of the same name.
		scene.mergeVars(vars);
		// Numbering starts at 1 and counts only string args, so it has no gaps.
		int par = 1;
		// Only args before the scene arg are passed.
		for (int i = 0; i < layoutArg; i++)
		{
			// Kind 1 is a string arg; int, app and bool args are skipped.
			if (action.getArgType(i) == 1)
			{
				// For code 436, args 0, 1 and 3 are strings, so they become parameters 1, 2 and 3;
				// the bool at arg 2 is skipped.
				String value = VariableStore.getVariableValue(context, action.getStringArg(i).getValue(), vars);
				// A value that does not resolve is passed as empty text, so the scene never shows
				// a raw null.
				scene.putVariable(Task.getParamName(par++), value == null ? "" : value);
			}
		}
		// Only an element named Menu gets the items, as in the Menu builtin.
		SceneElementBase menu = scene.getElementByName("Menu");
		// Nothing happens if Menu is another type or the action has no sub-tasks.
		if (menu instanceof ListElement2 && action.hasSubTasks())
			((ListElement2) menu).setItems(new ArrayList(action.getSubTasks()));
	}
}
