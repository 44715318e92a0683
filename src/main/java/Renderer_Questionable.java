/*
 * Draws a fixed set of four-point shapes in 3D, seen from a camera that the user can move and
 * turn. Each frame, draw deep-copies the ground-truth world. DrawShape then moves each copied
 * point into camera space by subtracting the camera position and rotating by the camera's two
 * angles. FindScreenPoints divides x and y by a depth scale, and DrawSelf draws the points, the
 * edges and three filled triangles. Keys move the camera and mouse drags turn it; the static Con
 * fields hold the world and the last mouse position between events.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class Renderer_Questionable extends PApplet {
  public static class Set{
    /**
     * A point whose depth equals FocalLength keeps its own x and y on screen. For example, at
     * depth 2000 the scale is 2, so x = 200 draws at 100.
     */
    public static float FocalLength = 1000;
    public static int sizeX = 1800;
    public static int sizeY = 1080;
    public static int StepSize = 30;
  }
  public static class Con{
    public static ArrayList<Shape> GroundTruthWorld = new ArrayList<Shape>();
    public static int prevmouseX = 0;
    public static int prevmouseY = 0;
    /**
     * When true, getScaleValue uses the full distance from the camera as depth instead of z alone.
     */
    public static boolean ThreePointPerspective = false;
  }
  
  class Camera {
    PVector pos = new PVector(0,0,0); 
    /**
     * a is the turn about the y axis and b the tilt about the x axis, both in radians, as passed
     * to Transform3D.
     */
    float a = 0; 
    float b = 0;  
    float Sizex = Set.sizeX;
    float Sizey = Set.sizeY;
    
    public Camera() {
      Sizex = Set.sizeX;
      Sizey = Set.sizeY;
      a = 0; 
      b = 0;  
      // Because the camera starts at z = -1000, a shape point at z = 1 ends up at camera depth
      // 1001, which gives a scale of about 1.
      pos.z = -1000;
    }
  
  }
  
  public class Shape{
    PVector[] Points = new PVector[4]; 
    int ShapeColor;
    
    public Shape(){
      for(int i = 0; i < 4; i++){
        Points[i] = new PVector(0,0,0);
      }
      
    }
    public Shape(PVector p1, PVector p2, PVector p3, PVector p4, int ShapeColor){
      Points[0] = p1.copy();
      Points[1] = p2.copy();
      Points[2] = p3.copy();
      Points[3] = p4.copy();
      this.ShapeColor = ShapeColor;
  
    }
    public Shape copy(){
      return new Shape(Points[0].copy(), Points[1].copy(), Points[2].copy(), Points[3].copy(), ShapeColor);
    }
    public float[][] FindScreenPoints() {
      //First column is the x value, Second column is the y value, Third Column is the scale value
      float[][] ScreenPoints = new float[4][3];
      for(int i = 0; i < 4; i++){
        // For example, the camera-space point (200, 0, 2000) gets scale 2 and lands at screen
        // position (100, 0).
        float scalevalue = getScaleValue(Points[i]);
        ScreenPoints[i][0] = Points[i].x / scalevalue;
        ScreenPoints[i][1] = Points[i].y / scalevalue;
        ScreenPoints[i][2] = scalevalue;
      }
      
      // Sorting rows by scale in ascending order puts the nearest point in row 0, and all three
      // triangles in DrawSelf use that row.
      return Sort2D(ScreenPoints, 2);
    }
    
    /**
     * The coordinates are relative to the window centre, because DrawScreen has already translated
     * the origin there.
     */
    public void DrawSelf(float[][] XYPos){
      for(int i = 0; i < 4; i++){
        strokeWeight(10);
        point(XYPos[i][0], XYPos[i][1]);
        strokeWeight(1);
        // Starting j at i joins every pair of the four points, so all six edges are drawn.
        for(int j = i; j < 4; j++){
          line(XYPos[i][0], XYPos[i][1], XYPos[j][0], XYPos[j][1]);
          
        }
      }
      fill(ShapeColor);
      // The triangles are filled in this order, so each later triangle paints over any overlap
      // with the earlier ones.
      triangle(XYPos[0][0], XYPos[0][1], XYPos[2][0], XYPos[2][1], XYPos[3][0], XYPos[3][1]);
      triangle(XYPos[0][0], XYPos[0][1], XYPos[1][0], XYPos[1][1], XYPos[3][0], XYPos[3][1]);
      triangle(XYPos[0][0], XYPos[0][1], XYPos[1][0], XYPos[1][1], XYPos[2][0], XYPos[2][1]);
      
    }
    
  }
  
  Camera camera = new Camera(); 

  
  //Sorts the rows of ToSort by the value in column CompareValue
  public float[][] Sort2D(float[][] ToSort, int CompareValue){
    float[][] Sorted = new float[ToSort.length][ToSort[0].length];
    float[] RelevantValues = new float[ToSort.length];
    
    for(int i = 0; i < ToSort.length; i++){
      RelevantValues[i] = ToSort[i][CompareValue];
    }
    
    // Processing's sort returns a new array in ascending order.
    RelevantValues = sort(RelevantValues);
    int j = 0;
    // Rows are matched back by exact equality, scanning from row 0 for a new value and from past
    // the last match for a tie, so each row is taken once. The result shares its row arrays with
    // ToSort rather than copying them.
    for(int i = 0; i < ToSort.length;){
      if(RelevantValues[i] == ToSort[j][CompareValue]){
        Sorted[i] = ToSort[j];
        i++;
        // Worked example with scales [3, 1, 3], sorted to [1, 3, 3]. The value 1 matches at j = 1.
        // Then 3 is new, so the scan restarts at j = 0 and matches row 0. The next 3 is a tie, so
        // the scan resumes at j = 1 and moves on to match row 2.
        j = (i < ToSort.length && RelevantValues[i] == RelevantValues[i - 1]) ? j + 1 : 0;
      } else {
        j++;
      }
    }
  return Sorted;
  }
  
  public void DrawScreen(Camera cam, ArrayList<Shape> world) {
  // Processing resets the transform at the start of each draw, so this translation does not build
  // up from frame to frame.
  translate(Set.sizeX/2, Set.sizeY/2);
  background(200);
  
  for (Shape shape: world) {
  DrawShape(shape, cam);
  }
  
  }
  
  //Rotates around the y axis by a, then around the x axis by b
  public PVector Transform3D(PVector StartVector, float a, float b){
    // Example: with a = PI/2, the vector (1, 0, 0) gives newX = 0 and newZ = 1, so the x axis
    // turns into the depth axis.
    float newX = -sin(a) * StartVector.z + cos(a) * StartVector.x;  
    float newY = StartVector.y;  
    float newZ = cos(a) * StartVector.z + sin(a) * StartVector.x;  
    float FinalX = newX;  
    float FinalY = cos(b) * newY + sin(b) * newZ;  
    float FinalZ = -sin(b) * newY + cos(b) * newZ;
    return new PVector(FinalX, FinalY, FinalZ);
  }
  
  public void DrawShape(Shape shape, Camera cam) {
    for (int i = 0; i < 4; i++) {
      // The points are changed in place, so callers must pass copies; setup and draw pass the
      // result of CopyWorld.
      shape.Points[i].sub(cam.pos);
      shape.Points[i] = Transform3D(shape.Points[i], cam.a, cam.b);
    }
    
    float[][] AllXYPoints = shape.FindScreenPoints();
    shape.DrawSelf(AllXYPoints); 
  }
  
  public float getScaleValue(PVector p){
    if(Con.ThreePointPerspective){
      // Example: for (300, 400, 1200) the distance is 1300, giving a scale of 1.3, whereas z alone
      // would give 1.2.
      return sqrt(p.x * p.x + p.y * p.y + p.z * p.z) / Set.FocalLength;
    } else {
      return p.z / Set.FocalLength;
    }
  }
  
  /**
   * Each shape is copied through Shape.copy, so DrawShape's in-place changes never reach
   * GroundTruthWorld.
   */
  public ArrayList<Shape> CopyWorld(ArrayList<Shape> world){
    ArrayList<Shape> newWorld = new ArrayList<Shape>();
    for(Shape oldShape : world){
      Shape newShape = oldShape.copy();
      newWorld.add(newShape);
    }
    return newWorld;

  }
  
  public void settings() {
    size(Set.sizeX, Set.sizeY);
  }
  
  public void setup() {
    Con.GroundTruthWorld.add(new Shape(new PVector(-200,0,1), new PVector(-200,0,1),new PVector(200,0,1),new PVector(100,0,1), color(255, 0, 0)));
    
    Con.GroundTruthWorld.add(new Shape(new PVector(40,40,40), new PVector(100,50,30),new PVector(-30,20,60),new PVector(20,100,50), color(0, 0, 0)));
    
    Con.GroundTruthWorld.add(new Shape(new PVector(100,100,100), new PVector(200,100,100),new PVector(100,200,100),new PVector(100,100,200), color(0, 0, 255)));
    
    Con.GroundTruthWorld.add(new Shape(new PVector(100,200,200), new PVector(100,100,200),new PVector(200,200,200),new PVector(100,200,100), color(0, 255, 0)));
    
    Con.GroundTruthWorld.add(new Shape(new PVector(200,200,200), new PVector(200,100,100),new PVector(100,100,200),new PVector(200,100,200), color(0, 255, 255)));
    
    Con.GroundTruthWorld.add(new Shape(new PVector(200,200,200), new PVector(200,100,100),new PVector(100,100,200),new PVector(200,100,200), color(255, 0, 255)));
    
    Con.GroundTruthWorld.add(new Shape(new PVector(200,200,200), new PVector(200,200,100),new PVector(100,200,100),new PVector(200,100,100), color(255, 255, 255)));
    
  
    DrawScreen(camera, CopyWorld(Con.GroundTruthWorld));
    frameRate(10);
  }
  
  public void draw() {
  DrawScreen(camera, CopyWorld(Con.GroundTruthWorld));
  // Storing the mouse position here means the next drag measures only the movement made since this
  // frame.
  Con.prevmouseX = mouseX;
  Con.prevmouseY = mouseY;
  }
  
  public void keyPressed() {
    switch(key) {
      case ' ':
        // Lowering pos.y raises the camera-space y of every point, so the scene is drawn lower on
        // the screen.
        camera.pos.y -= Set.StepSize;
        break;
      case 'a':
        // Rotating the step by -a with zero tilt turns it to match the camera's heading, so
        // walking stays level even when the camera looks up or down.
        camera.pos.add(Transform3D(new PVector(-Set.StepSize, 0, 0),-camera.a, 0));
        break;
      case 'w':
        camera.pos.add(Transform3D(new PVector(0, 0, Set.StepSize), -camera.a, 0));
        break;
      case 's':
        camera.pos.add(Transform3D(new PVector(0, 0, -Set.StepSize), -camera.a, 0));
        break;
      case 'd':
        camera.pos.add(Transform3D(new PVector(Set.StepSize, 0, 0), -camera.a, 0));
        break;
  }
  
   // SHIFT is a coded key that arrives in keyCode rather than key, so it is handled in its own
   // switch.
   switch(keyCode) {
     case SHIFT:
       camera.pos.y += Set.StepSize;
       break;
   }
  }
  
  public void mouseDragged() {
    if(mousePressed) {
      // Each drag event turns by the distance since the previous event, at 2000 pixels per radian,
      // so a 200 pixel drag turns the camera by 0.1 radian however many events it comes in.
      camera.a += (mouseX - Con.prevmouseX) / 2000.0f;
      camera.b -= (mouseY - Con.prevmouseY) / 2000.0f;
      Con.prevmouseX = mouseX;
      Con.prevmouseY = mouseY;
  
    }
  }
  
  
  public static void main(String[] passedArgs) {
    // The sketch is launched by its class name, with any command-line arguments appended after it.
    String[] appletArgs = new String[] { "Renderer_Questionable" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

}
