/*
 * Tests a Processing sketch in two ways: one test opens a real window and waits for it to draw,
 * and the others drive its handlers, projection maths, sort and draw() directly on fresh instances
 * without a window. The static Con fields (the world list, the previous mouse position and the
 * perspective flag) are shared by every instance. For that reason the tests put back anything they
 * change in finally blocks, and the windowed sketch is stopped with noLoop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class Renderer_QuestionableTest {
  /**
   * Opaque grey with each channel at 0xC8 (200). Pixels of this colour count as "nothing drawn
   * here".
   */
  static final int Background = 0xFFC8C8C8;

  @Test
  public void StartDrawsTheWorld() throws Exception {
    Renderer_Questionable sketch = new Renderer_Questionable();
    PApplet.runSketch(new String[] { "Renderer_Questionable" }, sketch);
    // Polls every 50 ms for up to 30 seconds until three frames have been drawn.
    long deadline = System.currentTimeMillis() + 30000;
    while (sketch.frameCount < 3 && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    assertTrue("the sketch drew no frames", sketch.frameCount >= 3);
    // The window stays open, but stops drawing so that it leaves the shared state to the other tests.
    sketch.noLoop();
    Thread.sleep(300);
    assertEquals(7, Renderer_Questionable.Con.GroundTruthWorld.size());
    // Samples a 400 by 400 square centred on the window. A single pixel that differs from the
    // background passes the test.
    PImage middle = sketch.get(sketch.width / 2 - 200, sketch.height / 2 - 200, 400, 400);
    middle.loadPixels();
    boolean drawn = false;
    for (int pixel : middle.pixels) {
      drawn |= pixel != Background;
    }
    assertTrue("only background near the middle of the window", drawn);
  }

  @Test
  public void KeysMoveTheCameraAlongItsHeading() {
    Renderer_Questionable sketch = new Renderer_Questionable();
    // With heading a = 0, each key should move the camera exactly one StepSize along one axis: w
    // is +z, a is -x, and space is -y.
    int step = Renderer_Questionable.Set.StepSize;
    AssertVector(0, 0, step, Move(sketch, 'w', 0));
    AssertVector(0, 0, -step, Move(sketch, 's', 0));
    AssertVector(-step, 0, 0, Move(sketch, 'a', 0));
    AssertVector(step, 0, 0, Move(sketch, 'd', 0));
    AssertVector(0, -step, 0, Move(sketch, ' ', 0));
    AssertVector(0, step, 0, Move(sketch, (char) PApplet.CODED, PApplet.SHIFT));
    // After a quarter turn of heading, w moves along +x instead of +z.
    sketch.camera.a = PApplet.HALF_PI;
    AssertVector(step, 0, 0, Move(sketch, 'w', 0));
  }

  @Test
  public void DragTurnsByTheDistanceSinceTheLastEvent() {
    Renderer_Questionable sketch = new Renderer_Questionable();
    sketch.mousePressed = true;
    Renderer_Questionable.Con.prevmouseX = 100;
    Renderer_Questionable.Con.prevmouseY = 100;
    sketch.mouseX = 110;
    sketch.mouseY = 100;
    sketch.mouseDragged();
    sketch.mouseX = 120;
    sketch.mouseDragged();
    // The two drags add 10 and then 10 more, totalling 20/2000. That total holds only if each drag
    // measures from the position stored by the previous one; measuring from 100 both times would
    // give 30/2000.
    assertEquals(20 / 2000f, sketch.camera.a, 1e-6);
    sketch.mouseY = 120;
    sketch.mouseDragged();
    // A downward drag of 20 lowers b by the same 1/2000 per pixel.
    assertEquals(-20 / 2000f, sketch.camera.b, 1e-6);
  }

  @Test
  public void ProjectionRules() {
    Renderer_Questionable sketch = new Renderer_Questionable();
    // About y first, then about x: the other order would leave this point on the z axis.
    AssertVector(0, 1, 0, sketch.Transform3D(new PVector(1, 0, 0), PApplet.HALF_PI, PApplet.HALF_PI));
    AssertVector(0, 0, -1, sketch.Transform3D(new PVector(0, 1, 0), 0, PApplet.HALF_PI));

    PVector p = new PVector(600, 0, 800);
    // The expected values match 800/1000 from z alone by default, and sqrt(600² + 800²)/1000 = 1
    // with three-point perspective.
    assertEquals(0.8f, sketch.getScaleValue(p), 1e-6);
    Renderer_Questionable.Con.ThreePointPerspective = true;
    try {
      assertEquals(1f, sketch.getScaleValue(p), 1e-6);
    } finally {
      Renderer_Questionable.Con.ThreePointPerspective = false;
    }

    Renderer_Questionable.Shape shape = sketch.new Shape(new PVector(30, 0, 300), new PVector(10, 0, 100),
        new PVector(40, 0, 400), new PVector(20, 0, 200), 0);
    // The corners are given out of depth order, yet the rows come back sorted by their third
    // column, 0.1 to 0.4. Each corner's x/z is 0.1, so x divided by the scale gives 100 for every
    // row.
    float[][] screen = shape.FindScreenPoints();
    for (int i = 0; i < 4; i++) {
      assertEquals((i + 1) / 10f, screen[i][2], 1e-6);
      assertEquals(100, screen[i][0], 1e-3);
    }
  }

  @Test
  public void Sort2DKeepsEveryRowOfATie() {
    float[][] rows = { { 0, 0, 5 }, { 1, 0, 3 }, { 2, 0, 5 }, { 3, 0, 3 } };
    float[][] sorted = new Renderer_Questionable().Sort2D(rows, 2);
    // The same row objects come back, ordered by column 2 ascending, and tied rows keep their
    // input order. A sort keyed by value alone could drop one of each tie.
    assertSame(rows[1], sorted[0]);
    assertSame(rows[3], sorted[1]);
    assertSame(rows[0], sorted[2]);
    assertSame(rows[2], sorted[3]);
  }

  @Test
  public void DrawFillsFacesInTheShapeColourAndKeepsTheGroundTruth() {
    Renderer_Questionable sketch = new Renderer_Questionable();
    int red = sketch.color(255, 0, 0);
    PGraphicsJava2D offscreen = new PGraphicsJava2D();
    offscreen.setParent(sketch);
    offscreen.setPrimary(false);
    offscreen.setSize(Renderer_Questionable.Set.sizeX, Renderer_Questionable.Set.sizeY);
    // draw() renders into this window-sized offscreen buffer instead of a screen.
    sketch.g = offscreen;
    // A flat square: all four corners share one depth.
    Renderer_Questionable.Shape square = sketch.new Shape(new PVector(-100, -100, 0), new PVector(100, -100, 0),
        new PVector(-100, 100, 0), new PVector(100, 100, 0), red);
    Renderer_Questionable.Con.GroundTruthWorld.add(square);
    try {
      offscreen.beginDraw();
      sketch.draw();
      offscreen.endDraw();
    } finally {
      // Removing the square keeps the shared world at the size the windowed test expects.
      Renderer_Questionable.Con.GroundTruthWorld.remove(square);
    }
    // The camera stands 1000 units back, so the scale is 1 and x, y land beside the middle.
    int middleX = Renderer_Questionable.Set.sizeX / 2;
    int middleY = Renderer_Questionable.Set.sizeY / 2;
    assertEquals(red, offscreen.get(middleX - 70, middleY));
    assertEquals(Background, offscreen.get(20, 20));
    // draw() leaves the stored corner unchanged rather than projecting it in place.
    AssertVector(-100, -100, 0, square.Points[0]);
  }

  /**
   * Sets key and keyCode as Processing would, calls keyPressed, and returns only the displacement.
   * Shift is sent as key CODED with keyCode SHIFT.
   */
  static PVector Move(Renderer_Questionable sketch, char key, int keyCode) {
    PVector before = sketch.camera.pos.copy();
    sketch.key = key;
    sketch.keyCode = keyCode;
    sketch.keyPressed();
    return PVector.sub(sketch.camera.pos, before);
  }

  static void AssertVector(float x, float y, float z, PVector actual) {
    assertEquals(x, actual.x, 1e-3);
    assertEquals(y, actual.y, 1e-3);
    assertEquals(z, actual.z, 1e-3);
  }
}
