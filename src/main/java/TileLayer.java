public class TileLayer
{
}
