import javax.microedition.lcdui.Image;

public final class Paddle extends Sprite {

    // the paddle's current speed
    public byte speed = 0; 

    // creates a paddle object from the received image of paddle
    public Paddle ( Image img ) 
    { 
        super( img ); 
    }
    
    //creates a paddle object with the given parameters
    public Paddle ( Image img, int x, int y, int width, int height, int cx, int cy )
    { 
        super( img, x, y, width, height, cx, cy ); 
    }
    
    // gives the ball's new dx for a hit at x 
    public final int bounceDirection ( int x )
    {
        int rating = 0;
        int cellWidth = width / 6;
        int pos = this.x + width - x;
        
        switch ( pos / cellWidth )
        {
            case 0:
                rating = 3;
                break;
            case 1:
                rating = 2;
                break;
            case 2:
                rating = 1;
                break;
            case 3:
                rating = 1;
                break;
            case 4:
                rating = -1;
                break;
            case 5:
                rating = -1;
                break;
            case 6:
                rating = -2;
                break;
            default:
                rating = -3;
                break;
        }
        return rating;
    }
}
