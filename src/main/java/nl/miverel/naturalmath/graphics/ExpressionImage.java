/*
 * Lays out an expression tree as positioned text glyphs and filled rectangles, then paints them
 * into a bitmap scaled to fit requested limits. The constructor walks the tree once through
 * buildLayout, which emits a node's sign and parentheses and dispatches to one builder per node
 * type. Builders recurse back into buildLayout for child nodes and return the last drawable they
 * placed, so the caller can continue to its right at last.getX() + last.getWidth(). Every drawable
 * widens the shared left/top/right/bottom box when it is created or moved. Layout always happens
 * at font size 16, and getImage scales that box and draws the list in insertion order.
 */
package nl.miverel.naturalmath.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import nl.miverel.naturalmath.expression.Constant;
import nl.miverel.naturalmath.expression.Entry;
import nl.miverel.naturalmath.expression.Equality;
import nl.miverel.naturalmath.expression.Expression;
import nl.miverel.naturalmath.expression.Fraction;
import nl.miverel.naturalmath.expression.Function;
import nl.miverel.naturalmath.expression.Node;
import nl.miverel.naturalmath.expression.Num;
import nl.miverel.naturalmath.expression.Power;
import nl.miverel.naturalmath.expression.Product;
import nl.miverel.naturalmath.expression.Sum;
import nl.miverel.naturalmath.expression.Variable;

public class ExpressionImage {

	/**
	 * Base for placed items: x and y are the top-left corner and w and h the painted size in
	 * layout units. The two paddings only enlarge the reported extent to the right or upward,
	 * which adds spacing for whatever is placed next without moving what is painted.
	 */
	private abstract class Drawable {

		protected Paint paint;
		protected float x, y, w, h;
		protected float rightPadding = 0;
		protected float topPadding = 0;

		public float getX () { return x; }

		/**
		 * Top padding grows the box upward, so the reported top sits above the painted top by
		 * topPadding while the reported bottom stays put.
		 */
		public float getY () { return y - topPadding; }

		public float getWidth () { return w + rightPadding; }

		public float getHeight () { return h + topPadding; }
		
		/**
		 * Keeps a 2-unit margin around each item; the box only ever widens, never shrinks.
		 */
		protected void updateBounds (ExpressionImage img) {
			img.left = Math.min(img.left, getX() - 2);
			img.top = Math.min(img.top, getY() - 2);
			img.right = Math.max(img.right, getX() + getWidth() + 2);
			img.bottom = Math.max(img.bottom, getY() + getHeight() + 2);
		}

		public void setRightPadding (float rightPadding) { this.rightPadding = rightPadding; }

		public void setTopPadding (float topPadding) { this.topPadding = topPadding; }
		
		/**
		 * Because bounds only widen, the space the item covered before the move stays inside the
		 * image box.
		 */
		public void move (ExpressionImage img, float dx, float dy) {
			x += dx;
			y += dy;
			updateBounds(img);
		}

		public abstract void draw (Canvas c);

	}

	/**
	 * Measures the text once at construction so its box hugs the glyph ink horizontally and uses a
	 * fixed reference height vertically, letting items on one line share a top edge.
	 */
	private class TextDrawable extends Drawable {

		private String text;
		private double offX, offY;
		private int color;

		public TextDrawable (ExpressionImage img, double x, double y, Paint font, String text, int color) {
			Rect bounds = new Rect();
			font.getTextBounds(text, 0, text.length(), bounds);
			Rect heightBounds = new Rect();
			// Text with a descender is measured against the height of "y" and pushed down by a
			// fifth of that height; other text uses the height of "M". The assignment changes the
			// constructor parameter, not the field, before it is stored below.
			if (text.contains("y") || text.contains("g")) {
				font.getTextBounds("y", 0, 1, heightBounds);
				y += (heightBounds.bottom - heightBounds.top) * 0.2;
			} else {
				font.getTextBounds("M", 0, 1, heightBounds);
			}
			// drawText positions the baseline, so these offsets shift the drawing so that the
			// ink's left edge lands on x and the reference glyph's top lands on y.
			offX = -bounds.left;
			offY = -heightBounds.top;
			this.x = (float) x;
			this.y = (float) y;
			this.w = bounds.width();
			this.h = heightBounds.height();
			updateBounds(img);
			paint = font;
			this.text = text;
			this.color = color;
		}

		@Override
		public void draw (Canvas c) {
			// The "..." placeholder always takes the current entry color, whatever color the node
			// carried.
			if (text.equals("...")) {
				paint.setColor(entryColor);
			} else {
				// A color of 0 means the image-wide text color. The Paint objects come from static
				// caches shared by every drawable of that size, so the color must be set right
				// before each drawText.
				paint.setColor(color == 0 ? textColor : color);
			}
			c.drawText(text, (float) (x + offX), (float) (y + offY), paint);
		}

	}

	private class RectDrawable extends Drawable {

		private boolean rounded;

		public RectDrawable (ExpressionImage img, float x, float y, float w, float h, boolean rounded, Paint paint) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.rounded = rounded;
			updateBounds(img);
			this.paint = paint;
		}

		@Override
		public void draw (Canvas c) {
			if (rounded) {
				// A corner radius of 1 layout unit, scaled along with everything else by the
				// canvas.
				c.drawRoundRect(new RectF(x, y, x + w, y + h), 1, 1, paint);
			} else {
				c.drawRect(x, y, x + w, y + h, paint);
			}
		}

	}

	/**
	 * Insertion order is paint order. Several builders also use index ranges or the tail of this
	 * list to find what a recursive call just added.
	 */
	private List<Drawable> drawables;
	/**
	 * Layout bounds in font-16 units. They start at 0, so the box always includes the origin.
	 */
	private float left, top, right, bottom;
	private boolean trimNumbers = false;
	private int textColor = Color.BLACK;
	private int entryColor = Color.rgb(51, 181, 229);
	/**
	 * These paints are static and shared by all instances; the constructor resets their colors
	 * each time, so bluePaint takes the entry color that is current at construction.
	 */
	private static final Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Caches keyed by integer font size, one for each style, so repeated sizes reuse one Paint.
	 */
	private static SparseArray<Paint> plainFonts = new SparseArray<Paint>();
	private static SparseArray<Paint> italicFonts = new SparseArray<Paint>();
	private boolean entryFunctionHint;

	public ExpressionImage (Expression exp, boolean trimNumbers) {
		blackPaint.setColor(Color.BLACK);
		bluePaint.setColor(entryColor);
		entryFunctionHint = false;
		drawables = new ArrayList<Drawable>();
		this.trimNumbers = trimNumbers;
		// Lays out the whole tree at origin 0,0 with font size 16; getImage divides maxFontSize by
		// the same 16.
		Drawable last = buildLayout(exp.getTree(), 0, 0, false, false, 16);
		// Set by buildFunction when a function argument is or holds an Entry. A small blue rounded
		// box holding a white ")" is then placed 8 units right of the last item.
		if (entryFunctionHint) {
			Drawable p = new RectDrawable(this, last.getX() + last.getWidth() + 8, 2, 6, 10, true, bluePaint);
			drawables.add(p);
			Drawable parenthesis = new TextDrawable(this, p.getX() + 2, 4, ExpressionImage.getFont(8, false), ")", Color.WHITE);
			drawables.add(parenthesis);
		}
	}

	private static Paint getFont (int size, boolean italic) {
		Paint p;
		if (italic) {
			p = italicFonts.get(size);
			if (p == null) {
				p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
				p.setTextSize(size);
				italicFonts.put(size, p);
			}
			return p;
		} else {
			p = plainFonts.get(size);
			if (p == null) {
				p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setTypeface(Typeface.SERIF);
				p.setTextSize(size);
				plainFonts.put(size, p);
			}
			return p;
		}
	}

	public ExpressionImage (Expression exp) {
		this(exp, false);
	}

	/**
	 * Order of output: minus sign, opening parenthesis, node body, closing parenthesis. hideSign
	 * lets a parent that draws the sign itself, such as a sum with its own operators, suppress it
	 * here. hideParentheses lets a parent that already brackets the node skip the node's own hint.
	 */
	private Drawable buildLayout (Node n, float ox, float oy, boolean hideSign, boolean hideParentheses, int fontSize) {
		Drawable last = null;
		Paint plainFont = ExpressionImage.getFont(fontSize, false);
		Paint italicFont = ExpressionImage.getFont(fontSize, true);

		if (n.isNegative() && !hideSign) {
			last = new TextDrawable(this, ox, oy, plainFont, "\u2212", n.getColor());
			drawables.add(last);
			// Each gap is a fraction of the font size, so spacing scales with nested smaller text;
			// at size 16 this gap is 0.8 units.
			ox += last.getWidth() + fontSize * 0.05;
			// A fraction gets an extra 0.2 font sizes after its minus, because its bar starts
			// 0.075 font sizes left of ox.
			if (n instanceof Fraction) { ox += fontSize * 0.2; }
		}

		if (n.hasParenthesisHint() && !hideParentheses) {
			last = new TextDrawable(this, ox, oy, plainFont, "(", n.getColor());
			drawables.add(last);
			ox += last.getWidth() + fontSize * 0.05;
		}

		if (n instanceof Num) {
			last = buildNum((Num) n, ox, oy, fontSize, plainFont, italicFont, hideSign);
		} else if (n instanceof Variable) {
			last = buildVariable((Variable) n, ox, oy, fontSize, plainFont, italicFont, hideSign);
		} else if (n instanceof Constant) {
			last = buildConstant((Constant) n, ox, oy, fontSize, plainFont, italicFont, hideSign);
		} else if (n instanceof Function) {
			last = buildFunction((Function) n, ox, oy, fontSize, plainFont, italicFont, hideSign);
		} else if (n instanceof Sum) {
			last = buildSum((Sum) n, ox, oy, fontSize, plainFont, italicFont, hideSign);
		} else if (n instanceof Product) {
			last = buildProduct((Product) n, ox, oy, fontSize, plainFont, italicFont, hideSign);
		} else if (n instanceof Power) {
			last = buildPower((Power) n, ox, oy, fontSize, plainFont, italicFont, hideSign);
		} else if (n instanceof Fraction) {
			last = buildFraction((Fraction) n, ox, oy, fontSize, plainFont, italicFont, hideSign);
		} else if (n instanceof Entry) {
			last = buildEntry((Entry) n, ox, oy, fontSize, plainFont, italicFont, hideSign);
		} else if (n instanceof Equality) {
			last = buildEquality((Equality) n, ox, oy, fontSize, plainFont, italicFont, hideSign);
		}

		if (n.hasParenthesisHint() && !hideParentheses) {
			// The closing parenthesis follows the right edge of whatever the node body placed
			// last.
			last = new TextDrawable(this, (last.getX() + last.getWidth()), oy, plainFont, ")", n.getColor());
			drawables.add(last);
		}

		return last;
	}

	private Drawable buildNum (Num n, float ox, float oy, int fontSize, Paint plainFont, Paint italicFont, boolean hideSign) {
		Drawable last;
		double num = n.getNumber();
		// A whole number with no stored string is printed through a long, so 3.0 shows as "3".
		if (num == Math.floor(num) && n.getNumberString() == null) {
			last = new TextDrawable(this, ox, oy, plainFont, String.valueOf((long) num), n.getColor());
		} else {
			String numStr = n.getNumberString();
			// Strips trailing zeros and then a dangling point: "2.500" becomes "2.5" and "4.00"
			// becomes "4". The "." check keeps integer strings such as "100" from losing their
			// zeros.
			if (trimNumbers && numStr.contains(".")) {
				numStr = numStr.replaceAll("\\.?0*$", "");
			}
			last = new TextDrawable(this, ox, oy, plainFont, numStr, n.getColor());
		}
		drawables.add(last);
		return last;
	}

	private Drawable buildVariable (Variable n, float ox, float oy, int fontSize, Paint plainFont, Paint italicFont, boolean hideSign) {
		Drawable last;
		String name = n.getName();
		if (name.equals("theta")) {
			// Each of the two special glyphs is nudged right by 0.1 font sizes and padded by 0.05
			// on its right.
			last = new TextDrawable(this, ox + fontSize * 0.1, oy, plainFont, "\u03b8", n.getColor());
			last.setRightPadding(fontSize * 0.05f);
		} else if (name.equals("oo")) {
			last = new TextDrawable(this, ox + fontSize * 0.1, oy, plainFont, "\u221e", n.getColor());
			last.setRightPadding(fontSize * 0.05f);
		} else if (name.equals("x0")) {
			// Italic "x" with a half-size "0" set 0.6 font sizes lower and overlapping the x by
			// 0.1 font sizes. At size 16 the "0" uses font 8 and sits 9.6 units down.
			Drawable x = new TextDrawable(this, ox + fontSize * 0.1, oy, italicFont, "x", n.getColor());
			drawables.add(x);
			last = new TextDrawable(this, x.getX() + x.getWidth() - fontSize * 0.1f, oy + fontSize * 0.6f, ExpressionImage.getFont((int) (fontSize / 2f), false), "0", n.getColor());
			last.setRightPadding(fontSize * 0.2f);
		} else {
			// "C" is drawn upright; every other name uses the italic serif font.
			last = new TextDrawable(this, ox, oy, name.equals("C") ? plainFont : italicFont, name, n.getColor());
		}
		drawables.add(last);
		return last;
	}

	private Drawable buildConstant (Constant n, float ox, float oy, int fontSize, Paint plainFont, Paint italicFont, boolean hideSign) {
		Drawable last;
		last = new TextDrawable(this, ox, oy, italicFont, n.getName(), n.getColor());
		drawables.add(last);
		return last;
	}

	private Drawable buildFunction (Function n, float ox, float oy, int fontSize, Paint plainFont, Paint italicFont, boolean hideSign) {
		Drawable last;
		Node param = n.getParameter();

		// Records that the image needs the trailing parenthesis hint added after layout in the
		// constructor.
		if (param instanceof Entry || param.contains(Entry.class)) {
			entryFunctionHint = true;
		}

		if (n.getFunction() == Function.MathFunction.SQRT || n.getFunction() == Function.MathFunction.CBRT) {
			// The cube root index is drawn at a third of the size (16 becomes 5) and shifted 0.15
			// font sizes right. ox is then restored so the root sign is drawn over the same start.
			if (n.getFunction() == Function.MathFunction.CBRT) {
				ox += fontSize * 0.15f;
				Drawable nth = new TextDrawable(this, ox, oy, ExpressionImage.getFont((int) (fontSize / 3f), false), "3", n.getColor());
				drawables.add(nth);
				ox -= fontSize * 0.15f;
			}

			// Draw squareroot
			Drawable root = new TextDrawable(this, ox, oy, plainFont, "\u221a", n.getColor());
			// The top padding reserves room above the root glyph so the overbar is counted in the
			// height.
			root.setTopPadding(fontSize * 0.15f);
			drawables.add(root);

			// Arguments that start with a fraction bar, or are an entry, get 0.15 font sizes of
			// extra room after the glyph.
			if (param instanceof Fraction || (param instanceof Product && ((Product) param).getOperands().get(0) instanceof Fraction) || param instanceof Entry) {
				root.setRightPadding(fontSize * 0.15f);
			}
			int paramFontSize = fontSize;
			float paramY = oy;
			// A fraction argument drops to size/2.5 and moves down 0.2 font sizes (16 gives size
			// 6, 3.2 units down). A power argument drops to size/1.2 (16 gives 13) and moves down
			// 0.15 font sizes.
			if (param instanceof Fraction || param.contains(Fraction.class)) {
				paramFontSize = (int) (paramFontSize / 2.5f);
				paramY += fontSize * 0.2f;
			} else if (param instanceof Power || param.contains(Power.class)) {
				paramFontSize = (int) (paramFontSize / 1.2f);
				paramY += fontSize * 0.15f;
			}
			// The list tail here is the root glyph itself, so the measured length runs from the
			// root's left edge to the end of whatever the argument added last.
			Drawable paramFirst = drawables.get(drawables.size() - 1);
			buildLayout(param, root.getX() + root.getWidth(), paramY, false, false, paramFontSize);
			Drawable paramLast = drawables.get(drawables.size() - 1);
			float length = paramLast.getX() + paramLast.getWidth() - paramFirst.getX();
			// The overbar starts 0.45 font sizes right of the root and is 0.05 font sizes thick.
			// At size 16 it is 0.8 units thick and sits 1.056 units above oy. Its width is the
			// measured length minus 0.5 font sizes.
			last = new RectDrawable(this, ox + fontSize * 0.45f, oy - fontSize * 0.066f, length - fontSize * 0.5f, fontSize * 0.05f, false, blackPaint);
			drawables.add(last);
		} else if (n.getFunction() == Function.MathFunction.FACTORIAL) {
			last = buildLayout(param, ox, oy, false, false, fontSize);
			// "!" follows the argument after a 0.1 font-size gap.
			last = new TextDrawable(this, last.getX() + last.getWidth() + fontSize * 0.1f, oy, plainFont, "!", n.getColor());
			drawables.add(last);
		} else {
			Drawable function;
			if (Function.MathFunction.isInverse(n.getFunction())) {
				// Drops the first character of the name, so "acos" is drawn as "cos". A "-1"
				// follows at size/1.7, raised by fontSize / 6, which is integer division (2 units
				// at size 16).
				Drawable inverse = new TextDrawable(this, ox, oy, plainFont, n.getName().substring(1), n.getColor());
				if (n.getName().equals("acos")) {
					inverse.setRightPadding(fontSize * 0.1f);
				}
				drawables.add(inverse);
				Drawable minus = new TextDrawable(this, inverse.getX() + inverse.getWidth() - fontSize * 0.05, oy - fontSize / 6, ExpressionImage.getFont((int) (fontSize / 1.7), false), "-1", n.getColor());
				drawables.add(minus);
				function = new TextDrawable(this, minus.getX() + minus.getWidth() + fontSize * 0.05, oy, plainFont, "(", n.getColor());
				drawables.add(function);
			} else {
				function = new TextDrawable(this, ox, oy, plainFont, n.getName() + "(", n.getColor());
				drawables.add(function);
			}
			if (param instanceof Fraction || (param instanceof Product && ((Product) param).getOperands().get(0) instanceof Fraction) || param instanceof Entry) {
				function.setRightPadding(fontSize * 0.15f);
			}
			// The closing parenthesis is placed after whatever the argument placed last.
			last = buildLayout(param, function.getX() + function.getWidth(), oy, false, false, fontSize);
			last = new TextDrawable(this, last.getX() + last.getWidth(), oy, plainFont, ")", n.getColor());
			drawables.add(last);
		}
		return last;
	}

	private Drawable buildSum (Sum n, float ox, float oy, int fontSize, Paint plainFont, Paint italicFont, boolean hideSign) {
		Drawable last = null;
		List<Node> children = n.getOperands();
		// A negative sum is wrapped in parentheses here, after the minus that buildLayout already
		// drew, giving a form like −(a + b).
		if (n.isNegative()) {
			last = new TextDrawable(this, ox, oy, plainFont, "(", n.getColor());
			drawables.add(last);
			ox += last.getWidth() + fontSize * 0.05;
		}
		for (int i = 0; i < children.size(); ++i) {
			Node child = children.get(i);
			// Children are laid out with hideSign set, so only the first child's minus is drawn
			// here. Later signs come from the operator chosen for the next child.
			if (i == 0 && child.isNegative()) {
				Drawable minus = new TextDrawable(this, ox, oy, plainFont, "\u2212", child.getColor());
				drawables.add(minus);
				ox += minus.getWidth();
				if (n.getOperands().get(0) instanceof Fraction) {
					ox += fontSize * 0.2;
				}
			}
			// A sum nested directly in a sum is bracketed so its terms stay grouped.
			if (child instanceof Sum) {
				last = new TextDrawable(this, ox, oy, plainFont, "(", n.getColor());
				drawables.add(last);
				last = buildLayout(child, last.getX() + last.getWidth() + fontSize * 0.01f, oy, true, false, fontSize);
				last = new TextDrawable(this, last.getX() + last.getWidth(), oy, plainFont, ")", n.getColor());
				drawables.add(last);
			} else {
				last = buildLayout(child, ox, oy, true, false, fontSize);
			}
			// Between terms the operator is "−" when the next term is negative, otherwise "+". It
			// is spaced 0.1 font sizes from the left term and, unless a fraction follows, padded
			// 0.1 on its right.
			if (i < children.size() - 1) {
				last.setRightPadding(fontSize * 0.1f);
				if (children.get(i + 1).isNegative()) {
					last = new TextDrawable(this, last.getX() + last.getWidth() + fontSize * 0.02, oy, plainFont, "\u2212", n.getColor());
				} else {
					last = new TextDrawable(this, last.getX() + last.getWidth() + fontSize * 0.02, oy, plainFont, "+", n.getColor());
				}
				if (!(children.get(i + 1) instanceof Fraction)) {
					last.setRightPadding(fontSize * 0.1f);
				}
				drawables.add(last);
			}
			// A fraction's bar starts left of its own x, so 0.30 font sizes replace the usual 0.02
			// to keep the bar clear of the operator.
			if (i < children.size() - 1 && children.get(i + 1) instanceof Fraction) {
				ox = last.getX() + last.getWidth() + fontSize * 0.30f;
			} else {
				ox = last.getX() + last.getWidth() + fontSize * 0.02f;
			}
		}
		if (n.isNegative()) {
			last = new TextDrawable(this, last.getX() + last.getWidth(), oy, plainFont, ")", n.getColor());
			drawables.add(last);
		}
		return last;
	}

	private Drawable buildProduct (Product n, float ox, float oy, int fontSize, Paint plainFont, Paint italicFont, boolean hideSign) {
		Drawable last = null;
		List<Node> children = n.getOperands();
		// Parentheses for a negative product are only added when the sign is shown; inside a sum
		// the sum's operator carries the sign and no brackets are drawn.
		if (n.isNegative() && !hideSign) {
			last = new TextDrawable(this, ox, oy, plainFont, "(", n.getColor());
			drawables.add(last);
			ox += last.getWidth();
		}
		for (int i = 0; i < children.size(); ++i) {
			Node child = children.get(i);
			// Nested products, non-negative sums and filled entries are bracketed unless the node
			// already carries its own parenthesis hint. A gap of 0.1 font sizes precedes the
			// bracket when it is not the first factor.
			if ((child instanceof Product || (child instanceof Sum && !child.isNegative()) || (child instanceof Entry && ((Entry) child).getChild() != null)) && !child.hasParenthesisHint()) {
				if (i > 0) {
					ox += fontSize * 0.1f;
				}
				last = new TextDrawable(this, ox, oy, plainFont, "(", n.getColor());
				drawables.add(last);
				last = buildLayout(child, last.getX() + last.getWidth() + fontSize * 0.01f, oy, false, false, fontSize);
				last = new TextDrawable(this, last.getX() + last.getWidth(), oy, plainFont, ")", n.getColor());
				drawables.add(last);
			} else {
				last = buildLayout(child, ox, oy, false, false, fontSize);
			}
			if (child instanceof Sum || child instanceof Product || child instanceof Function) {
				last.setRightPadding(fontSize * 0.1f);
			}
			// An explicit "·" is inserted only when juxtaposition would read wrongly: before a
			// negative factor, a number, a power of a number, a factorial or an empty entry. For
			// example, 2 and 3 show as "2·3", while 2 and x show as "2x".
			if (i < children.size() - 1 && (children.get(i + 1).isNegative() || children.get(i + 1) instanceof Num || (children.get(i + 1) instanceof Power && ((Power) children.get(i + 1)).getBase() instanceof Num) || (children.get(i + 1) instanceof Function && ((Function) children.get(i + 1)).getFunction() == Function.MathFunction.FACTORIAL) || (children.get(i + 1) instanceof Entry && ((Entry) children.get(i + 1)).getChild() == null))) {
				last.setRightPadding(fontSize * 0.1f);
				last = new TextDrawable(this, last.getX() + last.getWidth() + fontSize * 0.02, oy, plainFont, "\u00b7", n.getColor());
				// The dot gets 0.25 font sizes of padding before something that starts with a
				// fraction bar, because the bar extends left of its x.
				if (children.get(i + 1) instanceof Fraction || (children.get(i + 1) instanceof Product && ((Product) children.get(i + 1)).getOperands().get(0) instanceof Fraction)) {
					last.setRightPadding(fontSize * 0.25f);
				} else {
					last.setRightPadding(fontSize * 0.1f);
				}
				drawables.add(last);
				ox = last.getX() + last.getWidth() + fontSize * 0.02f;
			} else {
				// Without a dot, only small paddings separate the factors: before constants and
				// fractions, and between a number or constant and a function, sum or entry.
				if (i < children.size() - 1 && children.get(i + 1) instanceof Constant) {
					last.setRightPadding(fontSize * 0.1f);
				} else if (i < children.size() - 1 && children.get(i + 1) instanceof Fraction) {
					last.setRightPadding(fontSize * 0.15f);
				} else if (i < children.size() - 1 && (children.get(i + 1) instanceof Function || children.get(i + 1) instanceof Sum || children.get(i + 1) instanceof Entry) && (child instanceof Num || child instanceof Constant)) {
					last.setRightPadding(fontSize * 0.1f);
				}
				ox = last.getX() + last.getWidth();
			}
		}
		if (n.isNegative() && !hideSign) {
			last = new TextDrawable(this, last.getX() + last.getWidth(), oy, plainFont, ")", n.getColor());
			drawables.add(last);
		}
		return last;
	}

	private Drawable buildPower (Power pow, float ox, float oy, int fontSize, Paint plainFont, Paint italicFont, boolean hideSign) {
		Drawable last;
		Node base = pow.getBase();
		// Compound or negative bases are bracketed, and the base is built with its own parenthesis
		// hint suppressed so the brackets are not doubled.
		if (base instanceof Sum || base instanceof Product || base instanceof Power || base instanceof Fraction || base.isNegative()) {
			last = new TextDrawable(this, ox, oy, plainFont, "(", base.getColor());
			drawables.add(last);
			ox += last.getWidth();
		}
		last = buildLayout(base, ox, oy, false, true, fontSize);
		if (base instanceof Sum || base instanceof Product || base instanceof Power || base instanceof Fraction || base.isNegative()) {
			last = new TextDrawable(this, last.getX() + last.getWidth(), oy, plainFont, ")", base.getColor());
			drawables.add(last);
		}
		Node exponent = pow.getExponent();
		float hoff = 0;
		if (exponent instanceof Entry) {
			hoff = fontSize * 0.1f;
		}
		// The exponent uses size/1.7 (16 gives 9) and is raised by fontSize / 6 with integer
		// division (2 units at 16). Its own parentheses are hidden unless it is or contains an
		// entry.
		last = buildLayout(exponent, last.getX() + last.getWidth() + hoff, oy - fontSize / 6, false, !(exponent instanceof Entry) && !exponent.contains(Entry.class), (int) (fontSize / 1.7));
		last.setRightPadding(fontSize * 0.1f);
		return last;
	}

	private Drawable buildFraction (Fraction f, float ox, float oy, int fontSize, Paint plainFont, Paint italicFont, boolean hideSign) {
		Drawable last;
		Node numerator = f.getNumerator();
		Node denominator = f.getDenominator();
		int numDrawIndexStart = drawables.size();
		// The numerator is laid out half a font size above the line, with its parenthesis hint
		// suppressed because the bar already groups it.
		last = buildLayout(numerator, ox, oy - fontSize * 0.5f, false, true, fontSize);
		float numWidth = (last.getX() + last.getWidth()) - ox;
		if (numerator instanceof Entry) {
			numWidth -= fontSize * 0.15f;
		}
		// A numerator holding a fraction is lifted another half font size, so its inner
		// denominator clears this bar.
		if (numerator instanceof Fraction || numerator.contains(Fraction.class)) {
			for (int i = numDrawIndexStart; i < drawables.size(); ++i) {
				drawables.get(i).move(this, 0, -0.5f * fontSize);
			}
		}
		int denDrawIndexStart = drawables.size();
		// The denominator starts half a font size below the line and is then re-aligned by its
		// actual top edge below.
		last = buildLayout(denominator, ox, oy + fontSize * 0.5f, false, !(denominator instanceof Entry) && !denominator.contains(Entry.class), fontSize);
		if (numerator instanceof Entry) {
			drawables.remove(drawables.size() - 1);
		}
		float denWidth = (last.getX() + last.getWidth()) - ox;
		float denTop = Float.MAX_VALUE;
		// Finds the topmost reported y among the denominator's items and shifts them all so that
		// top lands exactly at oy + 0.5 font sizes. If the content tops out 3 units higher than
		// that, everything moves down 3.
		for (int i = denDrawIndexStart; i < drawables.size(); ++i) {
			denTop = Math.min(denTop, drawables.get(i).getY());
		}
		for (int i = denDrawIndexStart; i < drawables.size(); ++i) {
			drawables.get(i).move(this, 0, fontSize * 0.5f + oy - denTop);
		}
		// The narrower part is centered under the wider one: with a 20-unit numerator and an
		// 8-unit denominator, every denominator item moves right by 6.
		float barWidth = Math.max(numWidth, denWidth);
		if (numWidth < denWidth) {
			for (int i = numDrawIndexStart; i < denDrawIndexStart; ++i) {
				drawables.get(i).move(this, barWidth / 2 - numWidth / 2, 0);
			}
		} else {
			for (int i = denDrawIndexStart; i < drawables.size(); ++i) {
				drawables.get(i).move(this, barWidth / 2 - denWidth / 2, 0);
			}
		}
		// The bar overhangs each side by 0.075 font sizes and sits at oy + 0.35 font sizes. Its
		// thickness is 0.08 font sizes but never below 0.5, so at size 6 it stays 0.5 rather than
		// 0.48.
		last = new RectDrawable(this, ox - fontSize * 0.075f, oy + fontSize * 0.35f, barWidth + fontSize * 0.15f, Math.max(0.5f, fontSize * 0.08f), false, blackPaint);
		last.setRightPadding(fontSize * 0.1f);
		drawables.add(last);
		return last;
	}

	private Drawable buildEntry (Entry n, float ox, float oy, int fontSize, Paint plainFont, Paint italicFont, boolean hideSign) {
		Drawable last;
		Node child = n.getChild();
		// An entry may wrap an already entered child; the "..." placeholder follows it and is
		// colored with the entry color at draw time.
		if (child != null) {
			last = buildLayout(child, ox, oy, false, false, fontSize);
			last.setRightPadding(fontSize * 0.1f);
			ox = last.getX() + last.getWidth();
		}
		last = new TextDrawable(this, ox, oy, plainFont, "...", n.getColor());
		last.setRightPadding(fontSize * 0.2f);
		drawables.add(last);
		return last;
	}

	private Drawable buildEquality (Equality n, float ox, float oy, int fontSize, Paint plainFont, Paint italicFont, boolean hideSign) {
		Drawable last;
		Node left = n.getLeft();
		Node right = n.getRight();
		last = buildLayout(left, ox, oy, false, false, fontSize);
		// The "=" gets 0.2 font sizes before it and 0.3 after it. The right side's last item is
		// returned, so the caller continues after the whole equation.
		last.setRightPadding(fontSize * 0.2f);
		Drawable equals = new TextDrawable(this, last.getX() + last.getWidth(), oy, plainFont, "=", n.getColor());
		equals.setRightPadding(fontSize * 0.3f);
		drawables.add(equals);
		last = buildLayout(right, equals.getX() + equals.getWidth(), oy, false, false, fontSize);
		return last;
	}
	
	/**
	 * Read at draw time, so it affects later getImage calls even after the layout exists.
	 */
	public void setTextColor (int col) {
		textColor = col;
	}
	
	public void setEntryColor (int col) {
		entryColor = col;
	}

	/**
	 * No font-size cap: the image is fitted to the width and height limits alone.
	 */
	public Bitmap getImage (int maxWidth, int maxHeight) {
		return getImage(maxWidth, maxHeight, -1);
	}

	public Bitmap getImage (int maxWidth, int maxHeight, int maxFontSize) {
		// Returns null when all three limits are negative, or when exactly one of width and height
		// is negative while the other is positive.
		if ((maxWidth < 0 && maxHeight < 0 && maxFontSize < 0) || (maxWidth < 0 && maxHeight > 0) || (maxHeight < 0 && maxWidth > 0)) {
			return null;
		}
		// Layout units map to pixels by the tightest of the three limits. For example, a 100 by 30
		// box with limits 200 by 40 and maxFontSize 24 gives scales of 2, about 1.33 and 1.5. The
		// result is about 1.33, and the bitmap width is ceil(133.3) = 134.
		float scaleX = maxWidth / (right - left);
		float scaleY = maxHeight / (bottom - top);
		float scaleF = maxFontSize / 16f;
		float scale = Math.min(Math.min(scaleX, scaleY), scaleF);
		// A negative maxFontSize leaves only the width and height fit.
		if (scaleF < 0) {
			scale = Math.min(scaleX, scaleY);
		} else if (maxWidth < 0) {
			// No width and height limit: the font size alone sets the scale.
			scale = scaleF;
		}
		int width = (int) Math.ceil((right - left) * scale);
		int height = (int) Math.ceil((bottom - top) * scale);
		Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(img);
		// Scaling before translating means the shift is in layout units, so the box's top-left
		// corner lands on pixel 0,0.
		c.scale(scale, scale);
		c.translate(-left, -top);
		// Later drawables paint over earlier ones, in the order they were added during layout.
		for (Drawable d : drawables) {
			d.draw(c);
		}
		return img;
	}

}
