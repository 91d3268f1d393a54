import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public static Image backgroundImage;
	public static final StringBuffer textBuffer = new StringBuffer();
	public static final StringBuffer workBuffer = new StringBuffer();
	public static Image[] images = new Image[61];
	public static Sprite[] sprites = null;
	public static int digitWidth;
	public static int digitHeight;
	public static Font font = Font.getFont(0, 0, 8);
	public static int fontHeight = font.getHeight();
	public static int state;
	public static int returnState;
	public static int maxValue = 9999;
	public static boolean keyFire;
	public static boolean keyUp;
	public static boolean keyDown;
	public int tickCount = 0;
	public int scrollOffset;
	public int selection;
	public int screenWidth = 360;
	public static RecordStore recordStore = null;
	public int margin = 5;
	public int innerWidth = 360 - 2 * margin;
	public static int posX;
	public static int posY;
	public static int maxItems;
	public static int item2Count;
	public static int item1Count;
	public static int item2Price;
	public static int item1Price;
	public static int[] itemValues = new int[200];
	public static int[] itemLevels = new int[200];
	public static int[] tickPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	public static int selectedIndex;
	public static int shopMode;
	public static int cursor;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int overlayX;
	public static int overlayOffsetY;
	public static int gridX;
	public static int gridY;
	public static int gridSize;
	public static int valueBoxWidth;
	public static int level;
	public static int damageStat;
	public static int rangeStat;
	public static int rateStat;
	public static int priceStat;
	public static int nextDamageStat;
	public static int nextRangeStat;
	public static int nextRateStat;
	public static int nextPriceStat;
	public static int itemPrice;
	public static int nextPrice;
	public static int previewSprite;
	public static int previewWidth;
	public static int previewHeight;
	public static int optionFlags;
	public static String titleText;
	public static boolean item1Hidden;
	public static boolean item2Hidden;
	public static int maxCursor;
	public static Image panelImage = null;
	public static Image overlayImage = null;
	public byte messageMode;
	public static int leftArrowX;
	public static int rightArrowX;
	public static int arrowY;
	public static int previewX;
	public static int previewY;
	public static int minusButtonX;
	public static int plusButtonX;
	public static int buttonRow1Y;
	public static int buttonRow2Y;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static boolean dialogClosing;
	public static int portraitX;
	public static int portraitY;
	public static int portraitWidth;
	public static int portraitHeight;
	public static boolean dialogHidden;
	public static int textIndent;
	public static int textTop;
	public static int textWidth;
	public static int textHeight;
	public static boolean dialogOption;
	public static int cash;
	public static int rating;
	public static int funds;
	public static byte[] saveBuffer = new byte[40];
	public static boolean needsRedraw;
	public static int barHeight = 24;
	public Vector dialogLines;
	public int linesPerPage;
	public int currentPage;
	public int pageCount;
	public TextWrapper textWrapper = null;

	private void drawPriceTag(Graphics graphics, String label, String value, boolean highlight) {
		textBuffer.setLength(0);
		textBuffer.append(value);
		// Value width assumes fixed-width digit glyphs with one pixel of spacing each. An empty
		// value gives zero, which drops the value box and uses the narrower 11-pixel padding.
		int valueWidth = textBuffer.length() * (digitWidth + 1);
		int labelWidth;
		int tagWidth = (labelWidth = font.stringWidth(label)) + valueWidth + (valueWidth > 0 ? 20 : 11);
		int tagHeight = fontHeight + 4;
		// The tag is right-aligned on the panel and pulled in from the edge by a fifth of its own
		// width. It sits just above panelY, so it is drawn outside the panel image onto the main
		// graphics.
		int tagX = panelX + panelWidth - tagWidth - tagWidth / 5;
		int labelBoxWidth = labelWidth + 10;
		graphics.setColor(0);
		graphics.drawLine(tagX + 1, panelY - tagHeight, tagX + tagWidth - 1, panelY - tagHeight);
		graphics.drawLine(tagX, panelY - tagHeight + 1, tagX, panelY);
		graphics.drawLine(tagX + tagWidth, panelY - tagHeight + 1, tagX + tagWidth, panelY);
		graphics.setColor(4877712);
		graphics.fillRect(tagX + 1, panelY - tagHeight + 1, tagWidth - 1, tagHeight - 1);
		graphics.setColor(10815262);
		graphics.drawRect(tagX + 2, panelY - tagHeight + 2, labelBoxWidth - 3, tagHeight - 3);
		graphics.setColor(16713728);
		graphics.fillRect(tagX + 3, panelY - tagHeight + 3, labelBoxWidth - 4, tagHeight - 3);
		if (valueWidth > 0) {
			graphics.setColor(1651286);
			graphics.drawRect(tagX + labelBoxWidth + 1, panelY - tagHeight + 2, tagWidth - labelBoxWidth - 3, tagHeight - 3);
			graphics.setColor(2574443);
			graphics.fillRect(tagX + labelBoxWidth + 2, panelY - tagHeight + 3, tagWidth - labelBoxWidth - 4, tagHeight - 3);
		}
		graphics.setColor(16777215);
		graphics.drawString(label, tagX + (labelBoxWidth - labelWidth) / 2, panelY - tagHeight + 3, 20);
		if (valueWidth > 0) {
			drawDigits(textBuffer.toString(), tagX + labelBoxWidth + (tagWidth - labelBoxWidth - valueWidth) / 2,
					panelY - tagHeight + 2 + (tagHeight - 2 - digitHeight) / 2, graphics);
		}
		// The red outline only appears in state 21, and only when the caller flags the price as
		// unaffordable.
		if (highlight && state == 21) {
			graphics.setColor(16711680);
			graphics.drawRect(tagX + labelBoxWidth + 2, panelY - tagHeight + 3, tagWidth - labelBoxWidth - 5, tagHeight - 4);
		}
	}

	private static void drawTitleBar(Graphics graphics, int x, int y, int width, int height) {
		leftArrowX = x;
		rightArrowX = x + width - 26;
		arrowY = y + (height - 18) / 2;
		// In mode 0 the left arrow shows only while a previous entry exists. Modes 1 and 3 always
		// show it.
		if (shopMode == 0 && cursor - 1 >= 0 || shopMode == 1 || shopMode == 3) {
			sprites[41].setFrame(0);
			sprites[41].setPosition(leftArrowX, arrowY);
			sprites[41].paint(graphics);
		}
		// In mode 3 the right arrow shows only while the selected item's level is below 2, which
		// means at most three levels, 0 to 2.
		if (shopMode == 0 && cursor + 1 <= maxCursor || shopMode == 4 || shopMode == 3 && itemLevels[selectedIndex] + 1 < 3) {
			sprites[41].setFrame(1);
			sprites[41].setPosition(rightArrowX, arrowY);
			sprites[41].paint(graphics);
		}
		graphics.setColor(1651286);
		graphics.drawLine(x + 26, y, x + width - 26 - 1, y);
		graphics.drawLine(x + 26, y + fontHeight + 2, x + width - 26 - 1, y + fontHeight + 2);
		graphics.setColor(2574443);
		graphics.fillRect(x + 26, y + 1, width - 52, fontHeight + 1);
		if (shopMode == 3) {
			graphics.drawImage(images[46], x + 26 + 2, y + (height - 18) / 2, 20);
			if (itemLevels[selectedIndex] + 1 < 3) {
				graphics.drawImage(images[44], x + width - 26 - 14 - 2, y + (height - 18) / 2, 20);
			}
		}
		int titleWidth = font.stringWidth(titleText);
		graphics.setColor(16777215);
		graphics.drawString(titleText, x + (width - titleWidth) / 2, y + (height - fontHeight) / 2, 20);
	}

	private void drawValueBox(Graphics graphics, int x, int y, int width, int height, String text, int borderColor) {
		graphics.setColor(1651286);
		graphics.fillRect(x + 1, y, width - 2, height - 1);
		graphics.setColor(borderColor);
		graphics.drawRect(x + 1, y, width - 2, height - 1);
		graphics.setColor(2574443);
		graphics.drawLine(x + 1, y + height, x + width - 1, y + height);
		// The strip edges are passed the sentinel width, so only their height is fixed by the box.
		drawTiledStripFrame(graphics, 49, 0, x, y, -1979, height, false);
		drawTiledStripFrame(graphics, 49, 1, x + width, y, -1979, height, false);
		graphics.setColor(16777215);
		textBuffer.setLength(0);
		textBuffer.append(text);
		int textWidth = textBuffer.length() * (digitWidth + 1);
		// Digits are right-aligned, leaving a one-pixel inset from the box's right edge.
		drawDigits(textBuffer.toString(), x + width - textWidth - 1, y + 1, graphics);
	}

	private void drawItemDetails(Graphics graphics, int x, int y, int width) {
		sprites[43].setFrame(0);
		sprites[43].setPosition(x + width - 21 - 1, y);
		sprites[43].paint(graphics);
		sprites[43].setFrame(level >= 1 ? 0 : 1);
		sprites[43].setPosition(x + width - 14, y);
		sprites[43].paint(graphics);
		sprites[43].setFrame(level >= 2 ? 0 : 1);
		sprites[43].setPosition(x + width - 7 + 1, y);
		sprites[43].paint(graphics);
		graphics.setColor(0);
		graphics.drawLine(x, y + sprites[43].getHeight() / 2, x + width - 21 - 3, y + 2);
		int statsY = y + 4 + 1;
		if (previewSprite == 4) {
			graphics.drawImage(images[45], x + width - valueBoxWidth - 1, statsY, 24);
		} else {
			graphics.drawImage(images[47], x + width - valueBoxWidth - 1, statsY, 24);
		}
		drawValueBox(graphics, x + width - valueBoxWidth, statsY + (26 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, damageStat + "", 0);
		drawValueBox(graphics, x + width - valueBoxWidth, statsY + 26 + (26 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2,
				rangeStat + "", 0);
		drawValueBox(graphics, x + width - valueBoxWidth, statsY + 52 + (26 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2,
				rateStat + "", 0);
		// -1979 marks "no item selected"
		int selectedValue = selectedIndex == -1979 ? cursor : itemValues[selectedIndex];
		drawValueBox(graphics, x + width - valueBoxWidth, statsY + 78 + (26 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2,
				priceStat + "", funds < priceStat && selectedValue != 0 && shopMode == 0 ? 16711680 : 0);
		int boxWidth = width - valueBoxWidth - 1 - 66 - 2;
		int boxHeight = 107 + fontHeight + 2;
		graphics.setColor(2574443);
		graphics.fillRect(x + 1, statsY + 1, boxWidth - 1, boxHeight - 1);
		graphics.setColor(1651286);
		graphics.drawLine(x + 1, statsY, x + boxWidth - 1, statsY);
		graphics.drawLine(x, statsY + 1, x, statsY + boxHeight - 1);
		graphics.drawLine(x + boxWidth, statsY + 1, x + boxWidth, statsY + boxHeight - 1);
		graphics.drawLine(x + 1, statsY + boxHeight, x + boxWidth - 1, statsY + boxHeight);
		drawTiledStrip(graphics, 53, x + 1, statsY + 1, boxWidth - 1, -1979, true);
		drawTiledStrip(graphics, 55, x + 1, statsY + 1, -1979, boxHeight - 1, false);
		drawTiledStrip(graphics, 55, x + boxWidth - 1, statsY + 1, -1979, boxHeight - 1, false);
		drawTiledStrip(graphics, 53, x + 1, statsY + boxHeight - 2, boxWidth - 1, -1979, true);
		previewX = x + (boxWidth - previewWidth) / 2;
		previewY = statsY + (boxHeight - previewHeight) / 2;
		// Mode 1 previews the next level's frame, so the sprite must have at least level + 2
		// frames.
		sprites[previewSprite].setFrame(level + (shopMode == 1 ? 1 : 0));
		sprites[previewSprite].setPosition(previewX, previewY);
		sprites[previewSprite].paint(graphics);
		int optionsX = x + boxWidth + 2 + 18;
		int optionsY = statsY + 104 + 3;
		int optionsWidth = width - (boxWidth + 1 + 18 + 1);
		int optionsHeight = fontHeight + 2;
		drawValueBox(graphics, optionsX, optionsY, optionsWidth, optionsHeight, "", 0);
		// optionFlags works as a two-bit set. Bit 1 lights the first option and bit 2 lights the
		// second, so 3 lights both.
		if (optionFlags != 1 && optionFlags != 3) {
			sprites[57].setFrame(0);
		} else {
			sprites[57].setFrame(1);
		}
		sprites[57].setPosition(optionsX + (optionsWidth / 2 - 34) / 2, optionsY + (optionsHeight - 14) / 2);
		sprites[57].paint(graphics);
		if (optionFlags != 2 && optionFlags != 3) {
			sprites[57].setFrame(2);
		} else {
			sprites[57].setFrame(3);
		}
		sprites[57].setPosition(optionsX + optionsWidth / 2 + (optionsWidth / 2 - 34) / 2, optionsY + (optionsHeight - 14) / 2);
		sprites[57].paint(graphics);
	}

	private void drawNextLevelStats(Graphics graphics) {
		sprites[43].setFrame(0);
		sprites[43].setPosition(1, 3);
		sprites[43].paint(graphics);
		sprites[43].setFrame(level >= 0 ? 0 : 1);
		sprites[43].setPosition(9, 3);
		sprites[43].paint(graphics);
		sprites[43].setFrame(level >= 1 ? 0 : 1);
		sprites[43].setPosition(17, 3);
		sprites[43].paint(graphics);
		drawValueBox(graphics, 0, 8 + (26 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, nextDamageStat + "", 0);
		drawValueBox(graphics, 0, 34 + (26 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, nextRangeStat + "", 0);
		drawValueBox(graphics, 0, 60 + (26 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, nextRateStat + "", 0);
		int selectedValue = selectedIndex == -1979 ? cursor : itemValues[selectedIndex];
		drawValueBox(graphics, 0, 86 + (26 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, nextPriceStat + "",
				funds < nextPriceStat - priceStat && selectedValue != 0 ? 16711680 : 0);
	}

	private void drawSupplies(Graphics graphics, int x, int y, int width) {
		int rowOffset = 0;
		if (!item1Hidden) {
			if (cursor == 0) {
				graphics.setColor(1651286);
				graphics.drawRect(x - 2, y - 2, width + 3, digitHeight + 5);
				graphics.setColor(2574443);
				graphics.fillRect(x - 1, y - 1, width + 2, digitHeight + 4);
			}
			// When item 1 is hidden, item 2 moves up into the first row.
			rowOffset = 44;
			graphics.drawImage(images[58], x, y, 20);
			drawValueBox(graphics, x + 66 + 2, y, valueBoxWidth, digitHeight + 2, item1Price + "$", 0);
			drawValueBox(graphics, x + 66 + 2 + valueBoxWidth + 4, y, valueBoxWidth, digitHeight + 2, item1Count + "x", 0);
			// The button positions are only updated while item 1 is visible. If item 1 is hidden,
			// row 2 reuses the positions from an earlier frame.
			minusButtonX = x + 66 + 2 + 2 * (valueBoxWidth + 4) + 20;
			plusButtonX = x + 66 + 2 + 2 * (valueBoxWidth + 4) + 60 + 2;
			buttonRow1Y = y;
			buttonRow2Y = y + 44;
			sprites[54].setFrame(0);
			sprites[54].setPosition(minusButtonX, buttonRow1Y);
			sprites[54].paint(graphics);
			sprites[54].setFrame(1);
			sprites[54].setPosition(plusButtonX, buttonRow1Y);
			sprites[54].paint(graphics);
		}
		if (!item2Hidden) {
			if (cursor == 1) {
				graphics.setColor(1651286);
				graphics.drawRect(x - 2, y + rowOffset - 2, width + 3, digitHeight + 5);
				graphics.setColor(2574443);
				graphics.fillRect(x - 1, y + rowOffset - 1, width + 2, digitHeight + 4);
			}
			graphics.drawImage(images[56], x, y + rowOffset, 20);
			drawValueBox(graphics, x + 66 + 2, y + rowOffset, valueBoxWidth, digitHeight + 2, item2Price + "$", 0);
			drawValueBox(graphics, x + 66 + 2 + valueBoxWidth + 4, y + rowOffset, valueBoxWidth, digitHeight + 2, item2Count + "x", 0);
			sprites[54].setFrame(0);
			sprites[54].setPosition(minusButtonX, buttonRow2Y);
			sprites[54].paint(graphics);
			sprites[54].setFrame(1);
			sprites[54].setPosition(plusButtonX, buttonRow2Y);
			sprites[54].paint(graphics);
		}
	}

	private void drawSummary(Graphics graphics, int x, int y, int width) {
		graphics.drawImage(images[58], x, y, 20);
		drawValueBox(graphics, x + width - valueBoxWidth - 2, y, valueBoxWidth, digitHeight + 2, rating + "", 0);
		int tickX = x;
		for (int i = 0; i < 16; i++) {
			if (tickPattern[i] == 1) {
				// Each of the 16 ticks stands for 5 rating points. Tick i is lit when rating / 5
				// >= i, so a rating of 0 still lights tick 0. Ticks marked 1 in the pattern use
				// the wide 13-pixel sprite, and the others use the 7-pixel one.
				sprites[52].setFrame(rating / 5 >= i ? 0 : 1);
				sprites[52].setPosition(tickX, y + 18 + 4);
				sprites[52].paint(graphics);
				tickX += 13;
			} else {
				sprites[50].setFrame(rating / 5 >= i ? 0 : 1);
				sprites[50].setPosition(tickX, y + 18 + 4);
				sprites[50].paint(graphics);
				tickX += 7;
			}
		}
		int lineY = y + 18 + 6 + 8;
		graphics.setColor(0);
		graphics.drawLine(x, lineY, x + width, lineY);
		graphics.drawImage(images[48], x, lineY + 4, 20);
		drawValueBox(graphics, x + width - valueBoxWidth - 2, lineY + 4 + (28 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2,
				getTally(true) + "", 0);
		drawValueBox(graphics, x + width - valueBoxWidth - 2, lineY + 4 + 28 + (28 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2,
				getTally(false) + "", 0);
		drawValueBox(graphics, x + width - valueBoxWidth - 2, lineY + 4 + 56 + (28 - digitHeight - 2) / 2 + 4, valueBoxWidth, digitHeight + 2,
				funds + "", 0);
		graphics.setColor(0);
		graphics.drawLine(x + 72, lineY + 4 + 56 + (28 - digitHeight - 2) / 2, x + width, lineY + 4 + 56 + (28 - digitHeight - 2) / 2);
	}

	private void renderPanel() {
		Graphics graphics;
		(graphics = panelImage.getGraphics()).setFont(font);
		switch (shopMode) {
		case 0:
		case 1:
		case 3:
		case 4:
			clearPanel(graphics);
			drawTitleBar(graphics, 12, 9, panelWidth - 18, fontHeight + 4);
			if (messageMode != 0) {
				graphics.setColor(16711680);
				textWrapper.centered = true;
				textWrapper.firstLine = 0;
				// A message takes the place of the item details for modes 0, 1, 3 and 4. The title
				// bar is still drawn.
				textWrapper.drawLines(dialogLines, 0, 21, (panelHeight - fontHeight) / 2, panelWidth - 36, panelHeight / 2, graphics);
				return;
			}
			drawItemDetails(graphics, 12, 9 + fontHeight + 4, panelWidth - 18);
			return;
		case 2:
			clearPanel(graphics);
			drawSupplies(graphics, 12, 13, panelWidth - 18);
			return;
		case 5:
			clearPanel(graphics);
			drawSummary(graphics, 12, 9, panelWidth - 18);
			break;
		default:
			break;
		}
	}

	private void drawShopPanel(Graphics graphics) {
		switch (shopMode) {
		case 0:
			drawPriceTag(graphics, getText("22"), itemPrice + "$", itemPrice > cash);
			break;
		case 1:
			drawPriceTag(graphics, getText("21"), (nextPrice - itemPrice) + "$", nextPrice - itemPrice > cash);
			break;
		case 3:
			drawPriceTag(graphics, getText("18"), "", false);
			break;
		case 4:
			// The sell value is three quarters of the price, dividing first. For example, 10
			// becomes 10 / 4 * 3 = 6.
			drawPriceTag(graphics, getText("19"), (itemPrice / 4 * 3) + "$", false);
			break;
		default:
			break;
		}
		graphics.drawImage(panelImage, panelX, panelY, 20);
		graphics.drawImage(images[37], panelX, panelY + panelHeight - 10, 20);
		graphics.drawImage(images[39], panelX - 1, panelY - 1, 20);
	}

	private static void drawOverlay(Graphics graphics) {
		graphics.drawImage(overlayImage, overlayX, panelY + overlayOffsetY, 20);
	}

	private void drawSuppliesPanel(Graphics graphics) {
		drawPriceTag(graphics, getText("20"), (item1Count + item2Count) + "/" + maxItems, false);
		graphics.drawImage(panelImage, panelX, panelY, 20);
		graphics.drawImage(images[37], panelX, panelY + panelHeight - 10, 20);
		graphics.drawImage(images[39], panelX - 1, panelY - 1, 20);
	}

	private static void drawPanelFrame(Graphics graphics) {
		graphics.drawImage(panelImage, panelX, panelY, 20);
		graphics.drawImage(images[37], panelX, panelY + panelHeight - 10, 20);
		graphics.drawImage(images[39], panelX - 1, panelY - 1, 20);
	}

	private void drawPanelByMode(Graphics graphics) {
		// The panel is drawn with the clip opened down to the screen bottom. Afterwards the clip
		// is put back so it excludes a bar at both the top and the bottom.
		graphics.setClip(0, barHeight, 360, 640 - barHeight);
		switch (shopMode) {
		case 0:
		case 3:
		case 4:
			drawShopPanel(graphics);
			break;
		case 1:
			// In mode 1 the overlay goes under the shop panel.
			drawOverlay(graphics);
			drawShopPanel(graphics);
			break;
		case 2:
			drawSuppliesPanel(graphics);
			break;
		case 5:
			drawPanelFrame(graphics);
			break;
		default:
			break;
		}
		graphics.setClip(0, barHeight, 360, 640 - 2 * barHeight);
	}

	private static void layoutDialog() {
		dialogWidth = 327;
		dialogHeight = 234;
		portraitWidth = 84;
		portraitHeight = 234;
		textIndent = 64;
		textWidth = dialogWidth - textIndent - 4;
		textHeight = dialogHeight - 36;
		// round the text area down to whole lines
		textHeight = textHeight / (fontHeight + 1) * (fontHeight + 1);
		textTop = (dialogHeight - textHeight) / 2;
	}

	private void openDialog(boolean playOpenSound, boolean option) {
		dialogOption = option;
		dialogLines = null;
		// The old wrapped line list is released and a collection is requested before wrapping new
		// text, which keeps peak memory down while the new list is built.
		System.gc();
		// Each line takes the font height plus one pixel. layoutDialog already rounded textHeight
		// to a multiple of that, so this division is exact.
		linesPerPage = textHeight / (fontHeight + 1);
		textWrapper.reset();
		if (!Config.alternateWrap) {
			dialogLines = textWrapper.wrap(textBuffer.toString(), textWidth);
		} else {
			dialogLines = textWrapper.wrapWords(textBuffer.toString(), textWidth);
		}
		// Page count covers every wrapped line past the first two, rounded up. For example, with
		// 10 lines and 4 lines per page, the remaining 8 lines make 2 pages, and 9 remaining lines
		// make 3. Fewer than three lines give a page count of zero or less, so the down key never
		// turns a page.
		pageCount = (dialogLines.size() - 2) / linesPerPage + ((dialogLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
		currentPage = 0;
		// Setting the dialog X to the sentinel keeps the text box hidden while the portrait slides
		// in. animateDialog only starts moving the box once the portrait has reached x = 0.
		dialogX = -1979;
		// state 25: dialog sliding in or out
		state = 25;
		portraitX = -portraitWidth;
		dialogY = 640 - dialogHeight;
		portraitY = 640 - portraitHeight;
		dialogClosing = false;
		dialogHidden = false;
		if (playOpenSound) {
			playSound(1, 0, 0);
		}
	}

	private void closeDialog() {
		dialogClosing = true;
		state = 25;
		playSound(1, 1, 0);
	}

	private void animateDialog() {
		if (state != 25) {
			return;
		}
		// The animation runs in three phases keyed on the sentinel. First the portrait slides in
		// (not hidden) or out (hidden). After that the text box slides, either left while closing
		// or right while opening.
		if (dialogX == -1979) {
			if (!dialogHidden) {
				portraitX += 30;
				if (portraitX >= 0) {
					portraitX = 0;
					// The box starts one full width off the left edge. It then slides right until
					// its left edge sits a third of the way into the portrait.
					dialogX = -dialogWidth;
				}
				repaint();
				serviceRepaints();
				return;
			}
			portraitX -= 30;
			if (portraitX <= -portraitWidth) {
				portraitX = -portraitWidth;
				// The portrait has fully left the screen, so control goes back to the state the
				// dialog was opened from. The caller must set returnState before opening the
				// dialog.
				state = returnState;
			}
			needsRedraw = true;
		} else if (dialogClosing) {
			dialogX -= 30;
			if (dialogX <= -dialogWidth) {
				dialogX = -1979;
				// Once the box is off screen, the sentinel comes back and dialogHidden is set. The
				// next ticks then slide the portrait out instead of in.
				dialogHidden = true;
			}
			needsRedraw = true;
		} else {
			dialogX += 30;
			// The target is the portrait's right edge less two thirds of its width. With a
			// portrait width of 84 and the portrait at 0, the box stops at x = 28, overlapping the
			// portrait.
			if (dialogX >= portraitX + portraitWidth / 3) {
				dialogX = portraitX + portraitWidth / 3;
				// state 24: dialog fully shown
				state = 24;
			}
		}
		repaint();
		serviceRepaints();
	}

	private void handleDialogKeys(int keys) {
		if (state != 24) {
			return;
		}
		readKeys(keys);
		if (keyUp) {
			if (currentPage > 0) {
				currentPage--;
			}
			clearKeys();
		}
		if (keyDown) {
			if (currentPage < pageCount - 1) {
				currentPage++;
			}
			clearKeys();
		}
		if (keyFire) {
			closeDialog();
			clearKeys();
		}
	}

	private boolean handleDialogPointer(int pointerX, int pointerY) {
		if (state == 24) {
			// The top quarter of the dialog pages up, the bottom quarter pages down, and a tap
			// above the dialog closes it. Each is sent as a key code to keyPressed. The method
			// returns true whenever the dialog is fully shown, so all pointer input is taken while
			// it is up.
			if (isInside(pointerX, pointerY, 0, dialogY, 360, dialogHeight / 4) && currentPage > 0) {
				keyPressed(50);
			}
			if (isInside(pointerX, pointerY, 0, dialogY + dialogHeight / 4 * 3, 360, dialogHeight / 4) && currentPage < pageCount - 1) {
				keyPressed(56);
			}
			if (isInside(pointerX, pointerY, 0, 0, 360, dialogY)) {
				keyPressed(53);
			}
			return true;
		}
		return false;
	}

	private static void drawPortrait(Graphics graphics) {
		graphics.drawImage(images[36], portraitX, portraitY, 20);
	}
}
