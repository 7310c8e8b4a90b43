/*
 * Makes a four-digit numeric code with SecureRandom and draws it as an RGB image over a grey
 * background. Each digit gets an equal-width slot, and fifty short random-colour lines are added
 * as noise. main writes one sample image to a file.
 */
package org.lorvalix.bsp.login;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;

public class Challenge {
    // 图片宽
    private static final int width = 80;
    // 图片高
    private static final int height = 30;
    
    // 背景色
    private static final int fillColor = 0xcccccc;
    
    // 字体色
    private static final int codeColor = 0xff0000;
    
    // 字体名称
    private static final String fontName = "微软雅黑,黑体";
    /**
     * Only digits are used, so a code is one of 10,000 values from 0000 to 9999, and each position
     * is drawn on its own.
     */
    private static char[] charArray = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    /**
     * 获取质询码。
     * @return String
     */
    public static String getChallenge() {
        
        // The length is fixed at four here. getChallengeImg takes its spacing from the code's
        // length, so codes of other lengths still render.
        char[] c = new char[4];
        Random random = new SecureRandom();
        c[0] = charArray[random.nextInt(charArray.length)];
        c[1] = charArray[random.nextInt(charArray.length)];
        c[2] = charArray[random.nextInt(charArray.length)];
        c[3] = charArray[random.nextInt(charArray.length)];
       
        return new String(c);
    }

    public static BufferedImage getChallengeImg(String code) {
        // Uses the default 80 by 30 size.
        return getChallengeImg(code, width, height);
    }
	
    public static BufferedImage getChallengeImg(String code, int width, int height) {

        // BufferedImage 可以自定义图像各个像素点，通过 Graphics 对象实现。
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        // Graphics 对象用于控制如何在给定的图形目标上绘制图像、文本和形状。
        Graphics2D g = img.createGraphics();

        // 填充背景图。
        g.setColor(new Color(fillColor));
        g.fillRect(0, 0, width, height);

        // 设置字体。
        Font font = new Font(fontName, Font.PLAIN, height);
        // The point size equals the image height, and the baseline sits at height - 4, so the
        // glyphs fill the lower part of the image.
        g.setFont(font);

        // 设置字体颜色。
        g.setColor(new Color(codeColor));

        // 绘制随机字符。
        for (int i = 0; i < code.length(); i++) {
            // The x offset uses integer division. For a width of 80 and 4 digits, the slot is 20
            // and the digits start at x 0, 20, 40 and 60. An empty code skips the loop, so no
            // division by zero happens.
            g.drawString(code.substring(i, i + 1), i * (width / code.length()), height - 4);
        }

        // 添加干扰线。
        Random random = new Random();
        for (int i = 0; i < 50; i++) {
            int x1 = random.nextInt(width);
            int y1 = random.nextInt(height);
            // Each line's end point is 0 to 3 pixels right of and below its start.
            int ex = x1 + random.nextInt(4);
            int ey = y1 + random.nextInt(4);
            // The end point is clamped into 1..width-2. For example, x1 = 79 and ex = 81 becomes
            // 78. Start points are not clamped.
            ex = ex <= 0 ? 1 : (ex >= width - 1 ? width - 2 : ex);
            ey = ey <= 0 ? 1 : (ey >= height - 1 ? height - 2 : ey);
            g.setColor(new Color(random.nextInt(0xffffff)));
            g.drawLine(x1, y1, ex, ey);
        }
		return img;
	}
	
	public static void main(String[] args) {

        BufferedImage img = getChallengeImg(getChallenge(), width, height);

        File file = new File("d:/img.jpeg");
        try {
            // Prints whether ImageIO found a JPEG writer; write returns false if it found none.
            System.out.println(ImageIO.write(img, "jpeg", file));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
