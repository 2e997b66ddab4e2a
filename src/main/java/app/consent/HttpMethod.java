package app.consent;

import androidx.annotation.NonNull;

/**
 * HTTP method used to send a {@link TransmitRequest}.
 */
public enum HttpMethod
{
	Post( "post" ),
	Get( "get" );


	@NonNull
	public final String value;

	HttpMethod( @NonNull final String value )
	{
		this.value = value;
	}

	@NonNull
	public static HttpMethod[] all()
	{
		// A new array per call, so callers may modify it.
		return new HttpMethod[]{ Post, Get };
	}

	/**
	 * Deserializes the string {@code value} back to a {@link HttpMethod}.
	 * <p>
	 * If {@code value} is not a valid constant, {@link HttpMethod#Post} will be returned.
	 */
	@NonNull
	public static HttpMethod fromValue( @NonNull final String value )
	{
		for( final HttpMethod method : HttpMethod.values() )
		{
			// Matching is case-sensitive: "get" gives Get, but "GET" falls back to Post.
			if( method.value.equals( value ) ) { return method; }
		}
		return Post;
	}
}
